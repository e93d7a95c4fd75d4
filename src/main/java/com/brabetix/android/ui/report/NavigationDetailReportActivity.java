/*
 * Shows the report detail for one location, whose id comes in the "LokacijaId" extra, and sets the
 * activity title to that location's name. Depending on "OpenDetailSolo" and the client-card
 * setting, it shows either a single DetailReportFragment or two action-bar tabs: the report and a
 * WebFragment showing the customer card URL for the location. All arguments live in
 * navigationBundle, which is filled from the intent extras or the saved state and saved back
 * whole, so a recreated activity gets the same arguments and its last tab. While the web tab is
 * selected, the back key first moves back through the web view's history.
 */
package com.brabetix.android.ui.report;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.IPageLoading;
import com.brabetix.android.interfaces.ITitleChanged;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.card.WebFragment;

public class NavigationDetailReportActivity extends SingleFragmentActivity implements IPageLoading, ITitleChanged {
    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private String[] navigationArray;
    private String lokacijaId;
    /**
     * True means single-fragment mode. It is read from "OpenDetailSolo" and forced to true
     * whenever ConfigHelper.isClientCard() is false.
     */
    private boolean openDetailSolo = false;
    /**
     * Passed as the arguments of DetailReportFragment and saved whole in onSaveInstanceState, so
     * after recreation it again holds LokacijaId and OpenDetailSolo, plus the "tab" index.
     */
    private final Bundle navigationBundle = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigationArray = getResources().getStringArray(
                R.array.navigation_report_detail);

        if (savedInstanceState != null) {
            // zapomnemo si dokle smo dosli
            navigationBundle.clear();
            // The saved bundle received navigationBundle's entries in onSaveInstanceState, so it
            // carries the same keys the original extras had.
            navigationBundle.putAll(savedInstanceState);
        } else {
            navigationBundle.clear();
            navigationBundle.putAll(getIntent().getExtras());
        }

        lokacijaId = navigationBundle.getString("LokacijaId");
        openDetailSolo = navigationBundle.getBoolean("OpenDetailSolo");

        // Without client-card support the web tab is never built, so the extra is overridden.
        if (!ConfigHelper.isClientCard())
            openDetailSolo = true;

        // With no location there is nothing to show, so the activity finishes before the title
        // lookup or any fragment setup.
        if (lokacijaId == null) {
            finish();
            return;
        }

        setLocationName(lokacijaId); // setiramo naslov

        // Solo mode uses a standard action bar and one DetailReportFragment, tagged "History",
        // that receives every argument.
        if (openDetailSolo) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            addFragmentToView(DetailReportFragment.class, "History",
                    navigationBundle);

        } else {
            // The pager layout must be set before addAllTabs, which looks up R.id.pager in it.
            setContentView(R.layout.pager_fragment_activity);

            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // openDetailSolo is always false on this branch, so addAllTabs adds both tabs.
            addAllTabs(openDetailSolo);

        }

        // Hides the spinner at start; onPageStarted and onPageFinished turn it on and off while
        // the web tab loads.
        setProgressBarIndeterminateVisibility(false);

        if (!openDetailSolo) {
            // vracamo na aktivni tab
            if (savedInstanceState != null) {
                // Restores the tab index stored under "tab", falling back to the first tab.
                getActionBar()
                        .setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
            } else {
                getActionBar().setSelectedNavigationItem(0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The index is put into navigationBundle first, so the copy into outState below carries it
        // along with the other arguments.
        navigationBundle.putInt("tab",
                getActionBar().getSelectedNavigationIndex());

        outState.putAll(navigationBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sel = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.

                finish();
                break;
            default:
                sel = super.onOptionsItemSelected(item);
        }

        return sel;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean sel = true;
        if (!openDetailSolo) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The selected tab's label is compared with the second entry of
                // navigation_report_detail, the label given to the web tab in addAllTabs.
                if (getActionBar().getSelectedTab().getText()
                        .equals(navigationArray[1])) {
                    // Asks the adapter for the fragment at position 1, which is the WebFragment
                    // tab.
                    WebFragment webFragment = (WebFragment) mTabsAdapter
                            .instantiateItem(mViewPager, 1);
                    if (webFragment != null) {
                        WebView mWebView = webFragment.mWebView;
                        // Back is consumed only while the web view has history. Otherwise the key
                        // falls through to the default handling.
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();

                            return true;
                        }
                    }
                }
            }
        }
        sel = super.onKeyDown(keyCode, event);

        return sel;
    }

    private void addAllTabs(boolean openSolo) {
        ActionBar bar = getActionBar();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // The traveller record from the app dictionary supplies the card URL and id.
        CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary(
                "putnik");

        // A missing record, URL or id is only logged. The tabs are still built.
        if (putnik == null
                || StringUtil.isNullOrEmpty(putnik.karticaKupcaUrl)
                || StringUtil.isNullOrEmpty(putnik.id)) {
            CommonFunctions.splunkLogPutnik(putnik);
        }

        Bundle bundleKartica = new Bundle();

        // The location id is appended to the base URL, so a base "X/" and id "17" give "X/17".
        // With no record, the bundle has no "URL" entry.
        if (putnik != null)
            bundleKartica.putString("URL", putnik.karticaKupcaUrl + lokacijaId);

        mTabsAdapter = new TabsAdapter(this, mViewPager);

        mTabsAdapter.addTab(
                bar.newTab().setText(navigationArray[0]),
                DetailReportFragment.class,
                navigationBundle);
        // Only the report tab is added when openSolo is true.
        if (!openSolo)
            mTabsAdapter.addTab(
                    bar.newTab().setText(navigationArray[1]),
                    WebFragment.class,
                    bundleKartica);
    }

    @Override
    public void onPageFinished(int id) {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onPageStarted(int id) {
        setProgressBarIndeterminateVisibility(true);

    }

    /**
     * Looks up the location by id in the local database and uses its naziv as the activity title.
     */
    private void setLocationName(String lokacijaId) {
        Lokacija location = Lokacija.get(Application.getDbHandler(),
                lokacijaId);
        setTitle(location.naziv);
    }

    @Override
    public void titleChanged(String title) {
        // Ignores the title it is given and reloads the name from the stored location.
        setLocationName(lokacijaId);
    }

    @Override
    public void dataLoaded(boolean noNewDataLoaded) {

    }

    /**
     * Constant answer for IPageLoading: this activity never asks for new data.
     */
    @Override
    public boolean getLoadNewData() {
        return false;
    }
}
