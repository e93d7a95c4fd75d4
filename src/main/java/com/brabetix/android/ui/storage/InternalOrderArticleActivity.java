/*
 * Shows one price-list article of an internal order in two action-bar tabs: an article fragment
 * that receives the navigation data, and a web page showing the article card. The navigation data
 * comes from the intent extras or, after recreation, from saved state. It must contain DokumentId
 * and CjenikId, or the screen closes at once. setProductTitle loads the order for the document, or
 * starts a new one with a generated reference number, and makes sure the order has an item for the
 * article code. The back key first steps back through the web tab's history, and the page-load
 * callbacks show and hide the title-bar progress spinner.
 */
package com.brabetix.android.ui.storage;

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
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.IPageLoading;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.card.WebFragment;

import java.util.ArrayList;

public class InternalOrderArticleActivity extends SingleFragmentActivity implements IPageLoading, TabsAdapter.TabSelectedListener {

	private TabsAdapter mTabsAdapter;

	private ViewPager mViewPager;
	private String[] navigationArray;
	private Bundle navBundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		navigationArray = getResources().getStringArray(R.array.navigation_article);

		// Tab navigation
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Get argument list
		if(savedInstanceState != null)
			navBundle = (Bundle) savedInstanceState.clone();
		else
			navBundle = getIntent().getExtras();

		// If everything present, continue loading
		if (navBundle != null && navBundle.containsKey("DokumentId") && navBundle.containsKey("CjenikId")) {
			addAllTabs();
			setProductTitle(navBundle);

			this.setProgressBarIndeterminateVisibility(false);

			// Tabs are only added when the stored putnik has both a card URL and an id, so the
			// count can be zero. In that case no tab is selected.
			if (getActionBar().getNavigationItemCount() > 0) {
				// After recreation the saved tab index is restored, falling back to the first tab
				// when none was stored.
				if(savedInstanceState != null)
					getActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
				else
					getActionBar().setSelectedNavigationItem(0);
			}
		} else
			finish();

	}

	private void setProductTitle(Bundle bundle) {

		InternaNarudzba narudzba = InternaNarudzba.get(Application.getDbHandler(), bundle.getString("DokumentId"));

		// Test if new process or continuation of old one
		if (narudzba == null) {
			narudzba = new InternaNarudzba();
			narudzba.id = bundle.getString("DokumentId");
			narudzba.cjenikId = bundle.getString("CjenikId");

			CPutnik p = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
			long timestamp = System.currentTimeMillis() / 1000L;
			// The suffix is the Unix time in seconds minus a fixed offset. For example, at
			// 1230336100 seconds it becomes 100, so urBroj is putnikPrefiks, a dash and 100.
			timestamp -= 1230336000L;

			// With no putnik entry in the dictionary, the new order is left without a reference
			// number.
			if (p != null)
				narudzba.urBroj = p.putnikPrefiks + "-" + String.valueOf(timestamp);
		}

		InternaNarudzbaStavka stavka = null;

		if (narudzba != null && narudzba.stavke != null) {
			// The loop keeps the last item whose sifra matches cjenikSifra, ignoring case, and an
			// order with no items skips it entirely.
			for (InternaNarudzbaStavka s : narudzba.stavke) {
				if (s.sifra.equalsIgnoreCase(bundle.getString("cjenikSifra"))) {
					stavka = s;
				}
			}
		}

		if (stavka == null) {
			if (narudzba.stavke == null)
				narudzba.stavke = new ArrayList<InternaNarudzbaStavka>();

			SpDbHelper dbH = Application.getDbHandler();

			String cjenikId = bundle.getString("CjenikId");
			Cjenik cjenik = null;
			try {
				// If the article code isn't found in this price list, the method returns without
				// adding an item.
				cjenik = dbH.getCjenikBySifraCjenikId(bundle.getString("cjenikSifra"), cjenikId);
			} catch (NoDataException e) {
				return;
			}

			// The new item takes its code and name from the price-list entry and points back to
			// the order through the order id.
			InternaNarudzbaStavka novaStavka = new InternaNarudzbaStavka();
			novaStavka.internaNarudzbaId = narudzba.id;
			novaStavka.sifra = cjenik.sifra;
			novaStavka.naziv = cjenik.naziv;

			narudzba.stavke.add(novaStavka);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved state carries all the navigation data plus the selected tab index, so onCreate can
		// rebuild the same tabs and reselect the same one.
		outState.putAll(navBundle);
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;

		}

		return isHandled;
	}

	private void addAllTabs() {

		ActionBar bar = getActionBar();
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// Get putnik
		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");

		if (putnik != null && !StringUtil.isNullOrEmpty(putnik.karticaArtiklaUrl) && !StringUtil.isNullOrEmpty(putnik.id)) {

			// CARD related bundle
			Bundle bundleKartica = new Bundle();
			// The card URL is the putnik base URL followed by the location id, a slash and the
			// article code. For example, base B with location L1 and code A7 gives BL1/A7.
			bundleKartica.putString("URL", putnik.karticaArtiklaUrl + navBundle.getString("LokacijaId") + "/" + navBundle.getString("cjenikSifra"));

			// Initialize tab adaptor
			mTabsAdapter = new TabsAdapter(this, mViewPager, this);

			// add web page tabs
			mTabsAdapter.addTab(bar.newTab().setText(navigationArray[0]), InternalOrderArticleFragment.class, navBundle);
			// The tab order is relied on elsewhere: onKeyDown treats position 1 as the web tab and
			// matches its title against navigationArray[1].
			mTabsAdapter.addTab(bar.newTab().setText(navigationArray[1]), WebFragment.class, bundleKartica);

		} else {
			// Without a card URL or a putnik id, no tabs are created and mTabsAdapter stays null,
			// which onKeyDown checks before using it.
			CommonFunctions.splunkLogPutnik(putnik);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mTabsAdapter != null && getActionBar().getSelectedTab() != null && (getActionBar().getSelectedTab().getText().equals(navigationArray[1]))) {

			// The adapter returns the fragment at position 1, which is the web tab added in
			// addAllTabs.
			WebFragment f = (WebFragment) mTabsAdapter.instantiateItem(mViewPager, 1);
			if (f != null) {
				WebView mWebView = f.mWebView;

				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				}
			}
		}
		// When the web view has no history, or another tab is showing, the back key falls through
		// to the default handling, which closes the screen.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean getLoadNewData() {
		return false;
	}

	@Override
	public void dataLoaded(boolean updated) {

	}

	@Override
	public void onPageFinished(int id) {

		this.setProgressBarIndeterminateVisibility(false);

	}

	@Override
	public void onPageStarted(int id) {
		this.setProgressBarIndeterminateVisibility(true);

	}

	@Override
	public void onTabSelected(int position) {
		// Rebuilding the options menu on every tab change lets the menu be prepared again for the
		// newly shown tab.
		invalidateOptionsMenu();
	}
}
