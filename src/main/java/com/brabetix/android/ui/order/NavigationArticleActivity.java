/*
 * Hosts article editing in an action-bar pager. The first tab is ArticleFragment, which receives
 * the navigation bundle. When the product card setting is on, a second WebFragment tab loads a URL
 * built from the putnik dictionary entry, the location id and the price list code; otherwise a
 * "done" label becomes the custom action bar view. The bundle comes from saved state or from the
 * intent extras, and it must contain DokumentId or the activity finishes at once. Back and home
 * both go through exitWithCheck, which may show an expiry-date warning instead of closing. On the
 * web tab, back first steps through the web view's history.
 */
package com.brabetix.android.ui.order;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.PagerFragmentActivity;
import com.brabetix.android.ui.card.WebFragment;
import com.brabetix.android.ui.dialog.SimpleQuestionDialogFragment;
import com.brabetix.android.ui.util.view.TextViewLato;

public class NavigationArticleActivity extends PagerFragmentActivity implements TabsAdapter.TabSelectedListener, IDialogFragmentListener {

    /**
     * Tag of the warning dialog; onDialogPositiveClick finishes only for a dialog carrying this
     * tag.
     */
    private static final String TAG_WARNING = "tag_warning";

    Fragment mFragment = null;
    String mFragmentTag = null;
    String[] navigationArray;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private Bundle navBundle;
    private String nacinProdaje = "VP";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        // Entry 0 titles the article tab and entry 1 titles the web tab; onKeyDown compares the
        // selected tab's text with entry 1 to tell which tab is showing.
        navigationArray = getResources().getStringArray(R.array.navigation_article);

        if (ConfigHelper.isProductCard()) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setCustomView(getCustomTitle());
        }

        if (savedInstanceState != null) {
            // onSaveInstanceState writes every navBundle entry plus "tab" into the top level of
            // the saved bundle, so cloning it rebuilds the navigation data.
            navBundle = (Bundle) savedInstanceState.clone();
        } else {
            navBundle = getIntent().getExtras();
        }
        // Returns before any tab is built, so the rest of onCreate can rely on navBundle having a
        // document id.
        if (navBundle == null || !navBundle.containsKey("DokumentId")) {
            finish();
            return;
        }
        addAllTabs();
        setProductTitle(navBundle);
        if (ConfigHelper.isProductCard()) {
            if (savedInstanceState != null) {
                // Restores the tab index stored under "tab"; only tab navigation mode has tabs to
                // select.
                getActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
            } else {
                getActionBar().setSelectedNavigationItem(0);
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Flattened into outState so onCreate can clone the whole saved bundle back as navBundle.
        outState.putAll(navBundle);
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
        super.onSaveInstanceState(outState);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                exitWithCheck();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void addAllTabs() {
        ActionBar bar = getActionBar();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A missing putnik entry, or one with no card URL or id, is only logged; the tabs are
        // still built.
        CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");

        if (putnik == null || StringUtil.isNullOrEmpty(putnik.karticaArtiklaUrl) || StringUtil.isNullOrEmpty(putnik.id)) {
            CommonFunctions.splunkLogPutnik(putnik);
        }

        Bundle bundleKartica = new Bundle();
        if (putnik != null) {
            // The URL is the card URL, then LokacijaId, then "/", then cjenikSifra; base "X",
            // location "12" and code "A1" give "X12/A1". When putnik is null the web tab gets no
            // URL.
            bundleKartica.putString("URL", putnik.karticaArtiklaUrl + navBundle.getString("LokacijaId") + "/" + navBundle.getString("cjenikSifra"));
        }

        mTabsAdapter = new TabsAdapter(this, mViewPager, this);
        // The article tab is added first, at position 0; exitWithCheck relies on that index.
        mTabsAdapter.addTab(bar.newTab().setText(navigationArray[0]),
                ArticleFragment.class, navBundle);

        if (ConfigHelper.isProductCard()) {
            mTabsAdapter.addTab(bar.newTab().setText(navigationArray[1]),
                    WebFragment.class, bundleKartica);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the product card tab, back navigates the web view history first
            if (ConfigHelper.isProductCard() && getActionBar().getSelectedTab().getText().equals(navigationArray[1])) {
                // Asks the tabs adapter for the fragment at position 1, which is the web tab.
                WebFragment f = (WebFragment) mTabsAdapter.instantiateItem(mViewPager, 1);
                if (f != null) {
                    WebView mWebView = f.mWebView;
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        // Consumes the back press without leaving the activity while the web view
                        // still has pages to go back to.
                        return handled;
                    }
                }
            }

            // Reached on the article tab, or on the web tab when there is no web history left.
            exitWithCheck();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void setProductTitle(Bundle navBundle) {
    }

    @Override
    public void onTabSelected(int index) {
        // Rebuilds the options menu on every tab change so it can reflect the tab now shown.
        invalidateOptionsMenu();
    }

    /**
     * The expiry check runs only when the bundle's transaction type has tracking in the article
     * and the configuration makes the expiry date mandatory. Otherwise, or when the date is set,
     * the activity simply finishes.
     */
    private void exitWithCheck() {
        boolean expiryNotSet = false;
        if (navBundle.containsKey("VrstaTransakcije") &&
                ConfigHelper.hasTrackingInArticle(VrstaTransakcijeEnum.fromCode(navBundle.getString("VrstaTransakcije")))) {
            if (ConfigHelper.isExpiryDateMandatory()) {
                ArticleFragment f = (ArticleFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
                // checkExpiryDate returning false means the date is missing, which turns the exit
                // into a warning.
                expiryNotSet = !f.checkExpiryDate();
            }
        }
        if (expiryNotSet) {
            SimpleQuestionDialogFragment fragment = SimpleQuestionDialogFragment.getInstance(R.string.article_expiry_date_warning, R.string.app_name, this, 1);
            fragment.show(getFragmentManager(), TAG_WARNING);
        } else {
            finish();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (TAG_WARNING.equals(dialog.getTag())) {
            // Only confirming the warning closes the activity; the negative and cancel callbacks
            // do nothing, so the user stays on the screen.
            finish();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
    }

    /**
     * Builds the bold, white, all-caps "done" label used as the action bar's custom view when the
     * product card tabs are off.
     */
    private TextViewLato getCustomTitle() {
        TextViewLato tv = new TextViewLato(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        tv.setLayoutParams(params);
        tv.setAllCaps(true);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setText(R.string.done);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        return tv;
    }

}
