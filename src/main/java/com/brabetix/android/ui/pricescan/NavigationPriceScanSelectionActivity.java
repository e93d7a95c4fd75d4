/*
 * Hosts the price-scan item list for one location and template, with a search field in the action
 * bar and actions that lead to the per-item editor and the review screen. On first start,
 * templates with prefill enabled run an async download; its progress callbacks swap the list
 * container for a progress bar and a dialog. When the download ends, the newest earlier scan for
 * the same template and location is copied into the temporary tables under this scan's id, and a
 * prefill message is built from that scan's time and author. State travels between onCreate,
 * onSaveInstanceState and the attached fragment through bundles built by setBundleData, so its
 * keys must stay in step with the ones read back in onCreate.
 */
package com.brabetix.android.ui.pricescan;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.PriceScanFunctions;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.async.TaskManagerFragment;
import com.brabetix.android.interfaces.IAsyncTaskController;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.ProgressDialogFragment;
import com.brabetix.android.ui.util.view.SearchView;

import java.util.ArrayList;
import java.util.Date;

public class NavigationPriceScanSelectionActivity extends SingleFragmentActivity implements
		PriceScanSelectionFragment.OnPriceScanSelectedListener, IAsyncTaskController<Void>,
		ProgressDialogFragment.OnProgressCanceledListener, IDialogFragmentListener {

	/**
	 * Static, so it is shared by every instance; it is refreshed from ConfigHelper each time the
	 * options menu is built.
	 */
	private static boolean isBarcodeScannerAvailable;
	private final static int MENU_NEXT = Menu.FIRST;
	private final static int MENU_CLEAR = Menu.FIRST + 1;
	private final static String TAG_DOWNLOAD_PRICESCAN = "downloadPricescan";
	private static final String TAG_FETCHING_PROGRESS = "FetchingProgress";
	private static final String TAG_CLEAR = "clearPricescan";

	private Activity currentActivity;
	String priceScanId, lokacijaId, priceScanName, putnik, prefillMsg, templateId,
			proizvodSifra, proizvodNaziv;
	/**
	 * Boxed so that null means no prefill time is known; setBundleData writes it only when set,
	 * and onCreate reads it back only when the key is present.
	 */
	Long vrijeme = null;
	private String search;
	ListFragment mFragment = null;
	String mFragmentTag = null;
	/**
	 * Read only from the launching intent and never saved, so it is false after recreation; the
	 * restore path in onCreate does not consult it.
	 */
	private boolean clear = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		// After recreation the fields come from the saved bundle and the list fragment is attached
		// right away, with no new download.
		if (savedInstanceState != null) {
			templateId = savedInstanceState.getString("TemplateId");
			lokacijaId = savedInstanceState.getString("LokacijaId");
			priceScanId = savedInstanceState.getString("PriceScanId");
			priceScanName = savedInstanceState.getString("PriceScanName");
			proizvodNaziv = savedInstanceState.getString("NazivProizvoda");
			proizvodSifra = savedInstanceState.getString("SifraProizvoda");
			search = savedInstanceState.getString("searchText");
			putnik = savedInstanceState.getString("putnik");

			if (savedInstanceState
					.containsKey("vrijeme")) {
				// The prefill text is rebuilt from the restored author and time rather than read
				// from the saved "prefillMsg" key.
				vrijeme = savedInstanceState.getLong("vrijeme");
				prefillMsg = getLastPutnikVrijemeForPriceScan(putnik,
						vrijeme);
			}
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				lokacijaId = b.getString("LokacijaId");
				templateId = b.getString("TemplateId");
				priceScanId = b.getString("PriceScanId");
				priceScanName = b.getString("PriceScanName");
				proizvodNaziv = b.getString("NazivProizvoda");
				proizvodSifra = b.getString("SifraProizvoda");
				putnik = b.getString("putnik");
				clear = b.getBoolean("clear", false);
			}
		}

		// A new scan gets a fresh id here, so the copy into temporary tables and later saves all
		// have a key to use.
		if (StringUtil.isNullOrEmpty(priceScanId))
			priceScanId = GuidUtil.newId();

		// Attach the list fragment, depending on the current intent data.
		if (savedInstanceState != null) {
			mFragment = addListFragmentToView(PriceScanSelectionFragment.class, "listFragment", savedInstanceState);
		} else {
			// With prefill on, the list is shown from the task's postExecute; otherwise
			// postExecute is called directly, so both branches go through
			// showPricescanListFragment.
			if (!clear && PriceScanFunctions.getPriceScanTemplate(templateId).koristiPredupis == 1) {
				AsyncDownloadPricescan task = new AsyncDownloadPricescan(this, TAG_DOWNLOAD_PRICESCAN);
				task.execute(lokacijaId, templateId);
			} else
				postExecute(null);
		}

		getActionBar().setTitle(priceScanName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// A result that is null or has no contents leaves the current search unchanged.
		if (scanResult != null && !StringUtil.isNullOrEmpty(scanResult.getContents())) {
			setSearchText(scanResult.getContents());
		}
	}

	private void setSearchText(String text) {
		((SearchView) getActionBar().getCustomView()).setQuery(text, true);
		search = text;
	}

	private void showPricescanListFragment() {
		SpDbHelper dbHandler = Application.getDbHandler();

		PriceScan ps = PriceScan.get(dbHandler, priceScanId);

		// Temporary scan data is cleared before any copy, so only the copy made for this scan
		// remains.
		dbHandler.deleteTempPriceScan();

		// Prefill happens only when no record exists yet for priceScanId; a scan that was already
		// saved keeps its own items.
		if (ps == null && !clear && PriceScanFunctions.getPriceScanTemplate(templateId).koristiPredupis == 1) {
			String oldPricescanId = dbHandler.getLastPricescanId(templateId, lokacijaId);

			if (!StringUtil.isNullOrEmpty(oldPricescanId)) {
				dbHandler.copyTempPriceScan(oldPricescanId, priceScanId, lokacijaId, templateId);

				// Only the header of the old scan is read, to supply the author name and the
				// epoch-millisecond time for the prefill message.
				ps = dbHandler.getPriceScanBezStavki(oldPricescanId);

				putnik = ps.putnikNaziv;
				vrijeme = ps.datumVrijeme.getTime();

				prefillMsg = getLastPutnikVrijemeForPriceScan(putnik, vrijeme);
			}
		}

		mFragment = addListFragmentToView(PriceScanSelectionFragment.class, "listFragment", setBundleData(null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view is rebuilt with every menu, and it is seeded with the stored query so
		// text survives recreation.
		isBarcodeScannerAvailable = ConfigHelper.isBardcodeScannerAvailable();
		SearchView searchView = new SearchView(getActionBar().getThemedContext(), currentActivity,
				isBarcodeScannerAvailable);
		searchView.setQueryHint(getString(R.string.article_search));
		searchView.setQuery(search, false);
		getActionBar().setCustomView(searchView);
		getActionBar().setDisplayShowCustomEnabled(true);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// The query is kept in search so that setBundleData can save it; the fragment
				// filters its list on each change.
				search = newText;
						if (mFragment != null) {
							PriceScanSelectionFragment lf = (PriceScanSelectionFragment) mFragment;
							lf.onSearchTextChanged(search);
						}
				return true;
			}
		});

		menu.add(Menu.NONE, MENU_NEXT, Menu.FIRST,
				getString(R.string.pricescan_next)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		setBundleData(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills the given bundle, or a new one when b is null, with all screen state; the same bundle
	 * serves both as saved instance state and as the fragment's arguments.
	 */
	private Bundle setBundleData(Bundle b) {

		if (b == null)
			b = new Bundle();

		b.putString("PriceScanId", priceScanId);
		b.putString("LokacijaId", lokacijaId);
		b.putString("TemplateId", templateId);
		b.putString("NazivProizvoda", proizvodNaziv);
		b.putString("SifraProizvoda", proizvodSifra);
		b.putString("PriceScanName", priceScanName);
		b.putString("putnik", putnik);
		b.putString("prefillMsg", prefillMsg);
		if (vrijeme!=null)b.putLong("vrijeme", vrijeme);
		b.putString("searchText", search);
		return b;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		Intent intent;
		switch (item.getItemId()) {
			case MENU_NEXT:
				intent = new Intent("com.brabetix.android.PRICE_SCAN_REVIEW");
				Bundle b = new Bundle();
				b.putString("LokacijaId", lokacijaId);
				b.putString("TemplateId", templateId);
				b.putString("PriceScanId", priceScanId);
				b.putString("PriceScanName", priceScanName);
				b.putBoolean("ReadOnly", false);
				intent.putExtras(b);
				startActivity(intent);
				handled = true;
				break;
			case MENU_CLEAR:
				DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
				dialog.setTitleText(priceScanName).setMessageText(getString(R.string.pricescan_clear_message)).setOkButtonText(getString(R.string.yes)).setNoButtonText(getString(R.string.no)).show(getFragmentManager(), TAG_CLEAR);
				handled = true;
				break;
			// Menu.NONE is 0, so an item with id 0 opens the same clear confirmation, without a
			// title, under TAG_CLEAR.
			case Menu.NONE:
				DialogFragmentStyled dialog1 = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
				dialog1.setMessageText(getString(R.string.pricescan_clear_message)).setOkButtonText(getString(R.string.yes)).setNoButtonText(getString(R.string.no)).show(getFragmentManager(), TAG_CLEAR);
				handled = true;
				break;
			default: {
				// The home/up button closes the screen; any other id goes to the superclass.
				if (item.getItemId() == android.R.id.home) {
					finish();
					handled = true;
				}else
					handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	@Override
	public void onPriceScanSelected(ArrayList<PriceScanStavkeListView> data, final int position) {
		// Selected counts items that already hold data. For example, five rows with two filled
		// give Selected 2 and Total 5, and the item screen receives all five names and codes in
		// list order.
		int selected = 0, total;
		String[] prNaziv = new String[data.size()];
		String[] prSifra = new String[data.size()];

		total = data.size();
		for (int i = 0; i < data.size(); i++) {
			prNaziv[i] = data.get(i).naziv;
			prSifra[i] = data.get(i).proizvodSifra;
			if (!PriceScanFunctions.checkPriceScanStavkeListViewEmpty(data.get(i)))
				selected++;
		}

		Intent intent = new Intent("com.brabetix.android.PRICE_SCAN_ITEM");
		Bundle b = new Bundle();
		b.putString("LokacijaId", lokacijaId);
		b.putString("TemplateId", templateId);
		b.putString("PriceScanId", priceScanId);
		b.putString("PriceScanName", priceScanName);
		b.putStringArray("ProizvodNaziv", prNaziv);
		b.putStringArray("ProizvodSifra", prSifra);
		b.putInt("Position", position);
		b.putInt("Selected", selected);
		b.putInt("Total", total);
		b.putBoolean("ReadOnly", false);
		intent.putExtras(b);
		startActivity(intent);
	}

	private String getLastPutnikVrijemeForPriceScan(String putnik, Long vrijeme) {

		String s;

		// An empty string is returned only when both values are null; callers set vrijeme before
		// calling.
		if (putnik == null && vrijeme == null)
			return "";

		// The result is HTML-style markup: a coloured, bold prefix label upper-cased in the app
		// locale, then the "loaded from server" text and the formatted time.
		String msg = "<font color=#00a59c><b>"
				+ getString(R.string.poll_data_prefill).toUpperCase(
						BrabetixApplication.getLocale()) + "</b></font> ";

		msg = msg
				+ getString(R.string.pricescan_data_loaded_server)
				+ " "
				+ StringHelper
						.formatDateTime(new Date(vrijeme), this);

		// The author part, ", by <name>", is added only when the name is non-empty.
		if (!StringUtil.isNullOrEmpty(putnik))
			msg += ", " + getString(R.string.by) + " "
					+ StringUtil.safeString(putnik);
		s = msg;

		return s;
	}

	@Override
	public void preExecute() {
		// Called before the download runs: the list is hidden behind a progress bar, and a dialog
		// tagged TAG_FETCHING_PROGRESS is shown so postExecute can find it.
		ViewHelper.setVisibility(this, R.id.fragmentContainer, View.GONE);
		ViewHelper.setVisibility(this, R.id.progressBar, View.VISIBLE);
		ProgressDialogFragment f = ProgressDialogFragment.getInstance(null,
				R.string.main_busy_server_message, true);
		f.show(getFragmentManager(), TAG_FETCHING_PROGRESS);
	}

	@Override
	public void postExecute(Void result) {
		ViewHelper.setVisibility(this, R.id.fragmentContainer, View.VISIBLE);
		ViewHelper.setVisibility(this, R.id.progressBar, View.GONE);
		// The dialog is looked up by tag. If the activity is not visible, it is queued in
		// dialogsToHide instead of being dismissed now.
		DialogFragment f = (DialogFragment) getFragmentManager()
				.findFragmentByTag(TAG_FETCHING_PROGRESS);
		if (isActivityVisible)
			f.dismissAllowingStateLoss();
		else
			dialogsToHide.add(f);
		showPricescanListFragment();
	}

	@Override
	public void onProgressCancel() {
		@SuppressWarnings("unchecked")
		TaskManagerFragment<String, Void, Void> fragment = (TaskManagerFragment<String, Void, Void>) getFragmentManager().findFragmentByTag(TAG_DOWNLOAD_PRICESCAN);
		if ((fragment != null) && (fragment.getTask() != null))
			fragment.getTask().cancel(true);
		ViewHelper.setVisibility(this, R.id.fragmentContainer, View.VISIBLE);
		ViewHelper.setVisibility(this, R.id.progressBar, View.GONE);
		// After a cancel, the list is attached without the prefill copy that
		// showPricescanListFragment would make.
		mFragment = addListFragmentToView(PriceScanSelectionFragment.class, "listFragment", setBundleData(null));
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Only the clear confirmation, matched by TAG_CLEAR, triggers an action; other dialogs are
		// ignored.
		if (TAG_CLEAR.equals(dialog.getTag())) {
			clearPricescan();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {

	}

	private void clearPricescan() {
		// The stored scan is deleted only if it exists, and the fragment is then told to clear its
		// displayed items.
		PriceScan ps = PriceScan.get(Application.getDbHandler(), priceScanId);
		if (ps != null)
			ps.delete(Application.getDbHandler());
		if (mFragment != null) {
			PriceScanSelectionFragment fl = (PriceScanSelectionFragment) mFragment;
			fl.clearPricescan();

		}
	}

}
