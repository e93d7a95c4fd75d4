/*
 * Shows one price scan for viewing or editing. It takes its ids from saved state or intent extras,
 * checks that the stored scan exists and that the current rep may access its template, then hosts
 * PriceScanSelectedFragment with those ids. The options menu depends on readOnly. The answers from
 * styled dialogs come back through IDialogFragmentListener and are sent by dialog tag to clear,
 * send, copy, cancel or delete, which change the local database through
 * Application.getDbHandler(). The id, name and theme fields are the state shared by all steps, and
 * onSaveInstanceState keeps them across recreation.
 */
package com.brabetix.android.ui.pricescan;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.PriceScanTemplate;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.core.entity.extended.PriceScanStavkeListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.PriceScanFunctions;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.DialogThreeButtonFragmentStyled;
import com.brabetix.android.ui.emailing.EmailingActivity;
import com.splunk.mint.Mint;

import java.util.ArrayList;

public class NavigationPriceScanSelectedActivity extends SingleFragmentActivity implements IDialogFragmentListener {
	/**
	 * When true and an id is present, onCreate loads the stored scan, whose location, template and
	 * name replace the values from the extras; the flag also picks the menu and is passed on to
	 * the fragment.
	 */
	private boolean readOnly = false;
	/**
	 * Set only by loadPriceScan, when the stored scan has storno == 1.
	 */
	private boolean storno = false;

	private static final String TAG_FRAGMENT = "fragment";

	/**
	 * Dialog tags: the listener callbacks compare dialog.getTag() against these to decide which
	 * action the answer belongs to.
	 */
	private static final String TAG_SEND = "tagSend";
	private static final String TAG_CANCEL = "tagCancel";
	private static final String TAG_COPY = "tagCopy";
	private static final String TAG_CLEAR = "tagClear";
	private static final String TAG_DELETE = "tagDelete";

	/**
	 * Item ids matched in onOptionsItemSelected; SEND_EMAIL is an item id in the same range, not a
	 * request code.
	 */
	private static final int MENU_SEND = 1;
	private static final int MENU_COPY = 2;
	private static final int MENU_CLEAR = 3;
	private static final int MENU_CANCEL = 4;
	private static final int SEND_EMAIL = 5;

	/**
	 * Cached scan with its items, loaded lazily by several methods and reset to null after
	 * deletion, so the next use reads the database again.
	 */
	private PriceScan mPriceScan = null;

	private String templateId;
	private String lokacijaId;
	private String priceScanId;
	private String priceScanName;
	private String proizvodNaziv;
	private String proizvodSifra;
	/**
	 * Boxed so that "no theme" can be told apart from a theme id of 0; it is written into bundles
	 * only when non-null.
	 */
	private Integer themeId;
	private boolean emailingEnabled;
	
	private Fragment mFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);

		// Config value for a fresh start; a restored bundle overrides it below.
		emailingEnabled = ConfigHelper.isEmailingEnabled();
		
		// Only the restored state carries the product name and code; the intent extras never
		// supply them.
		if (savedInstanceState != null) {
			templateId = savedInstanceState.getString("TemplateId");
			lokacijaId = savedInstanceState.getString("LokacijaId");
			priceScanId = savedInstanceState.getString("PriceScanId");
			priceScanName = savedInstanceState.getString("PriceScanName");
			proizvodNaziv = savedInstanceState.getString("NazivProizvoda");
			proizvodSifra = savedInstanceState.getString("SifraProizvoda");
			readOnly = savedInstanceState.getBoolean("ReadOnly");
			emailingEnabled = savedInstanceState.getBoolean("emailingEnabled");
			// Checked with containsKey because getInt returns 0 for a missing key, which would
			// turn "no theme" into theme 0.
			if(savedInstanceState.containsKey("ThemeId"))
				themeId = savedInstanceState.getInt("ThemeId");
		} else {
			Bundle b = getIntent().getExtras();

			if (b != null) {
				lokacijaId = b.getString("LokacijaId");
				templateId = b.getString("TemplateId");
				priceScanId = b.getString("PriceScanId");
				priceScanName = b.getString("PriceScanName");
				readOnly = b.getBoolean("ReadOnly");
				if(b.containsKey("ThemeId"))
					themeId = b.getInt("ThemeId");
			}
		}

		// Validation runs only for an existing scan; a new scan with no id skips it.
		if(!StringUtil.isNullOrEmpty(priceScanId)) {
			PriceScan ps = Application.getDbHandler().getPriceScan(priceScanId);
			if(ps == null) {	
				Toast.makeText(this, R.string.pricescan_no_stavka_message, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// The access check uses the stored scan's template, not the TemplateId extra.
			if(!checkIfCurrentRepCanSeeDocument(ps.templateId)){
				Toast.makeText(getApplicationContext(), getString(R.string.document_rep_no_privilage), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		
		// Must run before selectFragment so the fragment bundle carries the stored location,
		// template and name.
		if (!StringUtil.isNullOrEmpty(priceScanId) && readOnly)
			loadPriceScan();

		selectFragment();
		setProgressBarIndeterminateVisibility(false);

		setPricescanTitle();
	}

	/**
	 * Asks the database whether the current rep, identified by the putnik id, may open documents
	 * of the given template.
	 */
	public boolean checkIfCurrentRepCanSeeDocument(String templateId) {
		return Application.getDbHandler().userCanAccessDocument(templateId, BrabetixApplication.getPutnikId(Application.getDbHandler()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the counter reflects item changes made in the fragment or on
		// other screens.
		updateListStatus(priceScanId, templateId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
		outState.putString("PriceScanId", priceScanId);
		outState.putString("LokacijaId", lokacijaId);
		outState.putString("TemplateId", templateId);
		outState.putString("PriceScanName", priceScanName);
		outState.putString("NazivProizvoda", proizvodNaziv);
		outState.putString("SifraProizvoda", proizvodSifra);
		outState.putBoolean("ReadOnly", readOnly);
		outState.putBoolean("emailingEnabled", emailingEnabled);
		if(themeId != null)
			outState.putInt("ThemeId", themeId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Editable scans get clear and submit; read-only scans get only the emailing entry, and
		// only when emailing is enabled.
		if(!readOnly) {
			menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, getString(R.string.clear)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// Order 1 against Menu.NONE (0) for clear places submit after clear.
			menu.add(Menu.NONE, MENU_SEND, 1, getString(R.string.submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else if (readOnly && emailingEnabled) {			
			menu.add(Menu.NONE, SEND_EMAIL, 0, getString(R.string.emailing_activity_title)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		DialogFragmentStyled dialog;

		// Each dialog case only shows a dialog under its tag; the action itself runs later when
		// the listener receives the answer.
		switch (item.getItemId()) {		
			case MENU_COPY:
				dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
				dialog.setMessageText(getString(R.string.pricescan_copy_message))
						.setOkButtonText(getString(R.string.yes))
						.setNoButtonText(getString(R.string.no))
						.show(getFragmentManager(), TAG_COPY);
				break;

			case MENU_SEND:
				// onDialogNegativeClick treats a TAG_SEND answer as a submit followed by opening
				// the emailing screen.
				if(emailingEnabled) {
					DialogThreeButtonFragmentStyled.newInstance(R.style.Theme_Turqouise)
					.setMessageText(getString(R.string.pricescan_send_message) + " " + priceScanName + "?")
					.setGenericButton1Text(getString(R.string.submit))
					.setGenericButton2Text(getString(R.string.submit_and_email))
					.setGenericButton3Text(getString(R.string.cancel))
					.show(getFragmentManager(), TAG_SEND);
				}
				else {
					dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
					dialog.setMessageText(getString(R.string.pricescan_send_message) + " " + priceScanName + "?")
							.setOkButtonText(getString(R.string.yes))
							.setCancelButtonText(getString(R.string.no))
							.show(getFragmentManager(), TAG_SEND);
				}
				break;

			case MENU_CLEAR:
				dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
				dialog.setMessageText(getString(R.string.pricescan_clear_message))
					.setOkButtonText(getString(R.string.yes))
					.setNoButtonText(getString(R.string.no))
					.show(getFragmentManager(), TAG_CLEAR);
				break;

			case MENU_CANCEL:
				dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise);
				dialog.setMessageText(getString(R.string.pricescan_cancel_message))
				.setOkButtonText(getString(R.string.yes))
				.setNoButtonText(getString(R.string.no))
				.show(getFragmentManager(), TAG_CANCEL);
				break;

			case SEND_EMAIL:
				// Same extras as the post-submit emailing path in onDialogNegativeClick, except
				// EmailComesFromEmail is 2 here instead of 1.
				Intent intent = new Intent(NavigationPriceScanSelectedActivity.this, EmailingActivity.class);
				intent.putExtra("EmailComesFromEmail", 2);
				intent.putExtra("LokacijaId", lokacijaId);
				intent.putExtra("EmailActivityId", priceScanId);
				intent.putExtra("EmailActivityTemplateName", priceScanName);
				intent.putExtra("ActivityTypeEmail", 2);
				intent.putExtra("ThemeId", themeId);			
				startActivity(intent);
				
				// Finishing keeps Back from returning to this read-only screen after emailing.
				finish();
				break;

			case android.R.id.home:
				finish();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Builds the fragment arguments from the current fields; Mode is always 1, and the product
	 * name and code are not passed.
	 */
	private void selectFragment() {
		Bundle b = new Bundle();
		b.putString("PriceScanId", priceScanId);
		b.putString("LokacijaId", lokacijaId);
		b.putString("TemplateId", templateId);
		b.putString("PriceScanName", priceScanName);
		b.putBoolean("ReadOnly", readOnly);
		b.putInt("Mode", 1);
		
		if(themeId != null)
			b.putInt("ThemeId", themeId);
		
		mFragment = addListFragmentToView(PriceScanSelectedFragment.class, TAG_FRAGMENT, b);
	}

	/**
	 * Writes the scan header: it reuses the stored header without items, or a new PriceScan if
	 * none exists, and overwrites time, date, GPS, ids, name and template from this screen. Status
	 * 1 marks it as submitted in the same way that cancelPriceScan sets it.
	 */
	private void savePriceScan() {
		SpDbHelper dbHandler = Application.getDbHandler();
		PriceScan priceScan = dbHandler.getPriceScanBezStavki(priceScanId);
		if (priceScan == null)
			priceScan = new PriceScan();

		priceScan.datumVrijeme = DateTimeUtil.getDateTime();
		priceScan.datum = DateTimeUtil.getDate(priceScan.datumVrijeme);
		priceScan.extra = null;
		priceScan.gps = BrabetixApplication.getLocation();
		priceScan.id = priceScanId;
		priceScan.lokacijaId = lokacijaId;
		priceScan.naziv = priceScanName;
		priceScan.templateId = templateId;
		priceScan.status = 1;
		// The available fields are copied from the template, so the saved header records what the
		// template offered at submit time.
		priceScan.dostupnaPolja = PriceScanFunctions.getPriceScanTemplate(templateId).dostupnaPolja;
		dbHandler.savePriceScan(null, priceScan);
	}

	/**
	 * True when the query returns null or no rows; sendPriceScan uses it to refuse submitting a
	 * scan without items.
	 */
	private boolean checkIfEmpty() {
		SpDbHelper dbHandler = Application.getDbHandler();
		ArrayList<PriceScanStavkeListView> data = dbHandler.getPriceScanStavkeArrayList(priceScanId);
		return data == null || data.size() < 1;
	}

	/**
	 * Starts the server write sync through ServiceStarter, after local saves in send and cancel.
	 */
	private void StartServerWriteService() {
		ServiceStarter s = new ServiceStarter(this);
		s.startWriteSync();
	}

	/**
	 * Assumes the scan exists; onCreate has already returned early through getPriceScan when it
	 * does not.
	 */
	private void loadPriceScan() {
		mPriceScan = PriceScan.get(Application.getDbHandler(), priceScanId);
		if (mPriceScan.storno == 1) storno = true;
		lokacijaId = mPriceScan.lokacijaId;
		templateId = mPriceScan.templateId;
		priceScanName = mPriceScan.naziv;
	}

	/**
	 * Shows "selected / total" in the info view. Example: 3 stored items and zbroj[1] = 10 give "3
	 * / 10 " plus the plural label. Only exactly 1 selected uses the singular string, so 0 reads
	 * as plural.
	 */
	private void updateListStatus(String priceScanId, String templateId) {
		if (mPriceScan == null)
			mPriceScan = PriceScan.get(Application.getDbHandler(), priceScanId);

		int selectedItems = 0;
		if (mPriceScan != null && mPriceScan.stavke != null)
			selectedItems = mPriceScan.stavke.size();

		SpDbHelper dbHandler = Application.getDbHandler();
		int[] zbroj = dbHandler.getPriceScanStavkaSelectedUnselected(priceScanId, templateId);

		TextView tv = (TextView) findViewById(R.id.textViewInfo);
		String note = String.valueOf(selectedItems) + " / " + String.valueOf(zbroj[1]) + " ";
		note += (selectedItems == 1) ? getString(R.string.pricescan_item_checked) : getString(R.string.pricescan_items_checked);

		// The view is looked up by id and is only written when it exists in the current layout.
		if (tv != null)
			tv.setText(note);
	}

	/**
	 * Marks the scan as cancelled (storno 1, status 1) rather than deleting it, saves it, queues a
	 * server write and closes the screen.
	 */
	private void cancelPriceScan() {
		SpDbHelper dbHandler = Application.getDbHandler();
		PriceScan priceScan = dbHandler.getPriceScanBezStavki(priceScanId);
		priceScan.storno = 1;
		priceScan.status = 1;
		dbHandler.savePriceScan(null, priceScan);
		StartServerWriteService();

		finish();
	}

	/**
	 * Loads the full scan with its items and turns it into a new unsent scan: new id, fresh time
	 * and GPS, storno and status reset to 0. It then saves it and opens the main screen with
	 * CopyPricescan so the copy is shown.
	 */
	private void copyPriceScan() {
		SpDbHelper dbHandler = Application.getDbHandler();
		String newId = GuidUtil.newId();
		PriceScan priceScan = dbHandler.getPriceScan(priceScanId);
		priceScan.gps = BrabetixApplication.getLocation();
		priceScan.datumVrijeme = DateTimeUtil.getDateTime();
		priceScan.datum = DateTimeUtil.getDate(null);
		priceScan.storno = 0;
		priceScan.status = 0;

		if (priceScan.stavke != null) {
			for (PriceScanStavka pss : priceScan.stavke) {
				// Each item gets a new id and is re-pointed to the new scan id, so the copied
				// items never share ids with the original's items.
				pss.id = GuidUtil.newId();
				pss.priceScanId = newId;
			}
		}

		priceScan.id = newId;
		dbHandler.savePriceScan(null, priceScan);
		Intent intent = new Intent("com.brabetix.android.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle b = new Bundle();
		b.putBoolean("CopyPricescan", true);
		b.putString("LokacijaId", lokacijaId);
		b.putString("TemplateId", templateId);
		b.putString("PriceScanName", priceScanName);
		b.putString("PriceScanId", newId);

		intent.putExtras(b);
		// A failure to start the main screen is only printed; the activity finishes either way.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Positive answers are sent by tag; a tag that matches none of these does nothing.
		if (TAG_CLEAR.equals(dialog.getTag()))
			clearPricescan();
		else if (TAG_SEND.equals(dialog.getTag()))
			sendPriceScan();
		else if (TAG_COPY.equals(dialog.getTag()))
			copyPriceScan();
		else if (TAG_CANCEL.equals(dialog.getTag()))
			cancelPriceScan();
		else if (TAG_DELETE.equals(dialog.getTag()))
			deletePricescan();
	}

	/**
	 * Returns false and stays on screen when there are no items. Otherwise it saves, queues the
	 * server write, returns to the visit tab by clearing the activities above it, and finishes.
	 * Callers use the result to decide whether to continue with emailing.
	 */
	public boolean sendPriceScan() {
		boolean result = true;
		if (checkIfEmpty()) {
			Toast.makeText(this, R.string.pricescan_no_stavka_message, Toast.LENGTH_LONG).show();
			result = false;
		} else {
			savePriceScan();
			StartServerWriteService();
			Intent intent = new Intent("com.brabetix.android.VISIT_TAB");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			finish();
		}

		return result;
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if (TAG_SEND.equals(dialog.getTag())) { 
			// finish() inside sendPriceScan does not stop this method, so the emailing screen is
			// still started after a successful submit.
			if(sendPriceScan()) {
				Intent intent = new Intent(NavigationPriceScanSelectedActivity.this, EmailingActivity.class);
				intent.putExtra("EmailComesFromEmail", 1);
				intent.putExtra("LokacijaId", lokacijaId);
				intent.putExtra("EmailActivityId", priceScanId);
				intent.putExtra("EmailActivityTemplateName", priceScanName);
				intent.putExtra("ActivityTypeEmail", 2);
				intent.putExtra("ThemeId", themeId);
				startActivity(intent);
			}
		} 
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) { }

	/**
	 * Sets status 3 on the cached or loaded scan before deleting it, then drops the references and
	 * returns to the visit tab for the same location.
	 */
	private void deletePricescan() {
		if (mPriceScan == null)
			mPriceScan = PriceScan.get(Application.getDbHandler(), priceScanId);

		if (mPriceScan != null) {
			mPriceScan.status = 3;
			mPriceScan.delete(Application.getDbHandler());

			mPriceScan.stavke = null;
			mPriceScan = null;
		}

		Intent intent = new Intent("com.brabetix.android.VISIT_TAB");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("LokacijaId", lokacijaId);
		startActivity(intent);
	}

	/**
	 * Deletes the scan in the same way as deletePricescan, then reopens the price scan selection
	 * for the same location and template with clear set to true. Launch errors go to the
	 * application's exception handler.
	 */
	private void clearPricescan() {
		if (mPriceScan == null)
			mPriceScan = PriceScan.get(Application.getDbHandler(), priceScanId);

		if (mPriceScan != null) {
			mPriceScan.status = 3;
			mPriceScan.delete(Application.getDbHandler());

			mPriceScan.stavke = null;
			mPriceScan = null;
		}

		Intent i = new Intent("com.brabetix.android.PRICE_SCAN_SELECTION");
		Bundle b = new Bundle();
		b.putString("LokacijaId", lokacijaId);
		b.putString("TemplateId", templateId);
		b.putString("PriceScanName", priceScanName);
		b.putBoolean("clear", true);

		i.putExtras(b);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(i);
		} catch (Exception e) { 
			Application.getExceptionHandler().handle(e);
		}
	}

	private void setPricescanTitle() {
		// The stored scan's name takes priority; the template name is used only when there is no
		// id or no stored scan.
		if (!StringUtil.isNullOrEmpty(priceScanId)) {
			PriceScan pricescan = PriceScan.get(Application.getDbHandler(), priceScanId);
			if (pricescan != null) {
				getActionBar().setTitle(pricescan.naziv);
				return;
			}
		}

		// No saved price scan to name the screen after: fall back to the template name
		PriceScanTemplate template = Application.getDbHandler().getPriceScanTemplate(templateId);
		// A missing template is reported to Splunk and a missing action bar through Mint, so in
		// either case the title stays unchanged.
		if(template == null)
			CommonFunctions.sendSplunkException(new Exception("No pricescan template id:" + templateId));
		else if(getActionBar() == null)
			Mint.logExceptionMessage("Pricescan title from template", "Template name:" + template.naziv,  new Exception("No actionbar on PricescanSelected activity"));
		else
			getActionBar().setTitle(template.naziv);
	}
}
