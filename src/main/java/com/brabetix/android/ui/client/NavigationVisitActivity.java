/*
 * Shows one client location as action-bar tabs backed by a ViewPager: visit, client info, daily
 * report, and optionally a visit calendar and a web client card. On first creation, extras can
 * forward straight to another screen: copying a document, copying a price scan, or opening a form.
 * Otherwise the activity deletes temporary documents and re-dates unfinished ones. The activity
 * finishes if the location can't be loaded. Leaving first steps back through the web card's
 * history, then warns about unsent documents or an unfinished visit. A background task looks for
 * pending data and, while the activity is visible, offers a sync.
 */
package com.brabetix.android.ui.client;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.Obilazak;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.interfaces.IHelpListener;
import com.brabetix.android.interfaces.ITitleChanged;
import com.brabetix.android.services.ServerWriteReadService;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.PagerFragmentActivity;
import com.brabetix.android.ui.card.WebFragment;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.report.DailyReportFragment;
import com.brabetix.android.ui.visit_plans.ClientCalendarFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class NavigationVisitActivity extends PagerFragmentActivity implements TabsAdapter.TabSelectedListener, ITitleChanged, IDialogFragmentListener, IHelpListener{
	private static final int MENU_VISIT_START = 1;
	private static final int MENU_VISIT_END = 2;
	private static final String TAG_CHECK_UNSENT = "tag_check_unsent";
	private static final String TAG_NOTE_VISIT_AND_EXIT_FRAGMENT="NoteVisitAndExitFragment";
	private static final String TAG_SYNC_FAILED = "tag_sync_failed";
	private String lokacijaId;
	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private String[] navigationArray;
	/**
	 * Started once per successful onCreate; its result decides whether the sync-failed dialog
	 * appears.
	 */
	private SyncCheckAsync syncCheck = null;
	private Lokacija mLokacija;
	/**
	 * Reloaded from the database in checkUnsentDocuments and onDialogPositiveClick before it is
	 * read.
	 */
	private Obilazak mObilazak = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		navigationArray = getResources().getStringArray(R.array.navigation_client);
		
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		Bundle extras;
		// On recreation only the id is restored, so forwarding and resetDueDate run only on first
		// creation.
		if(savedInstanceState != null) {
			lokacijaId = savedInstanceState.getString("LokacijaId");
		} else {
			extras = getIntent().getExtras();
			
			if(extras != null) {
				lokacijaId = extras.getString("LokacijaId");
			}
			
			// The flags are checked in order and only the first true one acts; the started intent
			// carries every extra.
			if(extras != null && extras.containsKey("CopyDocument") && extras.getBoolean("CopyDocument")) {
				Intent intent = new Intent("com.brabetix.android.ARTICLE_LIST_TAB");
				intent.putExtras(extras);
				try{
	            	startActivity(intent);
	            	}
	            	catch(Exception e){
	            		// A failed start is only printed, and this activity keeps loading the
	            		// location.
	            		e.printStackTrace();
	            	}
			} else if(extras != null && extras.containsKey("CopyPricescan") && extras.getBoolean("CopyPricescan")) {
				Intent intent = new Intent("com.brabetix.android.PRICE_SCAN_SELECTION");
				intent.putExtras(extras);
				try{
	            	startActivity(intent);
	            	}
	            	catch(Exception e){
	            		e.printStackTrace();
	            	}
			} else if(extras != null && extras.containsKey("openform") && extras.getBoolean("openform")) {
				String formId = extras.getString("AnketaTemplateId");
				if(!StringUtil.isNullOrEmpty(formId)){
					Intent intent = new Intent("com.brabetix.android.POLL_VIEW");
					SpDbHelper sp = Application.getDbHandler();
					AnketaTransakcijaListView form =  sp.getFormFromClient(lokacijaId, formId);
					// The form activity starts only when a form with a non-empty id is found;
					// "AnketaId" is added only when spremljenoId is set.
					if(!StringUtil.isNullOrEmpty(form.id)){
						Bundle bundle = new Bundle();
						bundle.putString("Title",form.naziv);
						bundle.putString("LokacijaId", lokacijaId);
						bundle.putString("AnketaTemplateId", form.id);
						if(form.spremljenoId != null){
							bundle.putString("AnketaId", form.spremljenoId);
						}
						intent.putExtras(bundle);
						try{
			            	startActivity(intent);
			            } catch(Exception e){
			            	e.printStackTrace();
			            }
					}
				}
			} else if(!StringUtil.isNullOrEmpty(lokacijaId)) {
				// Reached only when no forwarding flag is set and a location id exists.
				DocFunctions.deleteTempDocuments();
				
				resetDueDate();
			}
		}
		// Runs on every path; a null location ends the activity before any tab is built.
		mLokacija = Lokacija.get(Application.getDbHandler(), lokacijaId);
		
		if(mLokacija == null){
			finish();
		} else {
			addAllTabs();
	
			if(savedInstanceState != null) {
				// Restores the tab index saved in onSaveInstanceState, defaulting to the first
				// tab.
				getActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
			} else {
				getActionBar().setSelectedNavigationItem(0);
			}
			
			syncCheck = new SyncCheckAsync();
			syncCheck.execute();
			
			setTitle(mLokacija.naziv);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	    outState.putString("LokacijaId", lokacijaId);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home skips the back key's return-to-first-tab step; it finishes only if no web
				// history or warning dialog took over.
				if( !webViewBack() ) {
					if( !checkUnsentDocuments() ) {
						finish();
					}
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Steps in order: web history, return to tab 0, then the unsent warning; only when none
		// applies does super handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webViewBack()) return result;
            if (getActionBar().getSelectedNavigationIndex() > 0) {
            	getActionBar().setSelectedNavigationItem(0);
            	return result;
            }
			if (checkUnsentDocuments()) return result;
		}
		
		result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	private void addAllTabs(){
		
		ActionBar actionBar = getActionBar();
		mViewPager = (ViewPager)findViewById(R.id.pager);
		
		Bundle bundleLokacija = new Bundle();
		bundleLokacija.putString("LokacijaId", lokacijaId);
		bundleLokacija.putBoolean("OpenDetailSolo", true);
		
		
		String repCardUrl = "";
		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
		// A missing profile, card URL or profile id is logged, but building the tabs continues.
		if(putnik==null || StringUtil.isNullOrEmpty(putnik.karticaKupcaUrl) 
				|| StringUtil.isNullOrEmpty(putnik.id))
		{
			CommonFunctions.splunkLogPutnik(putnik);
		}
		
		Bundle bundleKartica = new Bundle();
		// Every "BrabetixIndex" becomes "Index" and the location id is appended; with no card URL
		// the web tab gets an empty one.
		if (putnik!=null && putnik.karticaKupcaUrl != null) {
			
			// Every "BrabetixIndex" becomes "Index" and the location id is appended, e.g. a base
			// ending "BrabetixIndex/" gives "Index/" plus lokacijaId.
			repCardUrl = putnik.karticaKupcaUrl.replace("BrabetixIndex", "Index");
			bundleKartica.putString("URL", repCardUrl + lokacijaId);
		} else {
			bundleKartica.putString("URL", "");
		}
		mTabsAdapter = new TabsAdapter(this, mViewPager, this);
		mTabsAdapter.addTab(actionBar.newTab().setText(navigationArray[0]), VisitFragment.class, bundleLokacija);
		mTabsAdapter.addTab(actionBar.newTab().setText(navigationArray[1]), ClientInfoFragment.class, bundleLokacija);
		mTabsAdapter.addTab(actionBar.newTab().setText(navigationArray[2]), DailyReportFragment.class, bundleLokacija);
		// The optional calendar tab goes in at index 3, which pushes the card tab to index 4;
		// webViewBack relies on this order.
		if(ConfigHelper.hasVisitPlans()){
			mTabsAdapter.addTab(actionBar.newTab().setText(getString(R.string.navigation_visit_tab)), ClientCalendarFragment.class, bundleLokacija);
		}
		if(ConfigHelper.isClientCard()){
			// The card tab's label, navigationArray[3], is how webViewBack recognizes it.
			mTabsAdapter.addTab(actionBar.newTab().setText(navigationArray[3]), WebFragment.class, bundleKartica);
		}
		
	}
	
	private boolean webViewBack(){
		
		boolean back = false;
		
		if( getActionBar().getSelectedTab().getText().equals( navigationArray[3] ) ) {
			
			// The startUpdate, instantiateItem and finishUpdate calls fetch the fragment at a
			// position from the adapter.
			mTabsAdapter.startUpdate(mViewPager);
			
			WebFragment fragment;
			if(ConfigHelper.hasVisitPlans()){
				// Index 4 when the calendar tab exists, otherwise 3, matching the order in
				// addAllTabs.
				fragment = (WebFragment) mTabsAdapter.instantiateItem(mViewPager, 4);
			} else {
				fragment = (WebFragment) mTabsAdapter.instantiateItem(mViewPager, 3);
			}
            
			mTabsAdapter.finishUpdate(mViewPager);
			
            if(fragment != null) {
	            WebView mWebView = fragment.mWebView;
	            // Back is consumed only when the page has history to go back to.
	            if (mWebView.canGoBack()) {
	            	mWebView.goBack();
	            	back = true;
	            }
            }
            
		}
		
		return back;
	}
	
	private boolean checkUnsentDocuments() {
		boolean back = false;
		VisitFragment visitFragment;
		
		mTabsAdapter.startUpdate(mViewPager);
		// Position 0 is always the VisitFragment added first in addAllTabs.
		visitFragment = (VisitFragment) mTabsAdapter.instantiateItem(mViewPager, 0);
		mTabsAdapter.finishUpdate(mViewPager);
		mObilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), lokacijaId);
		// Unsent documents are checked first, then a visit that has started but not ended. Both
		// use the same tag, so "yes" finishes, and returning true stops the caller from finishing
		// at once.
		if(visitFragment!=null && visitFragment.checkUnsent(lokacijaId)){
			back = true;
			DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
			.setTitleText(mLokacija.naziv)
			.setMessageText(getString(R.string.visit_unsent_message))
			.setOkButtonText(getString(R.string.yes))
			.setNoButtonText(getString(R.string.no))
			.show(getFragmentManager(), TAG_CHECK_UNSENT);
		} else if(mObilazak != null && mObilazak.datumVrijemePoc != null && mObilazak.datumVrijemeKraj == null) {
			back = true;
			DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
			.setTitleText(mLokacija.naziv)
			.setMessageText(getString(R.string.visit_unsent_message_visit))
			.setOkButtonText(getString(R.string.yes))
			.setNoButtonText(getString(R.string.no))
			.show(getFragmentManager(), TAG_CHECK_UNSENT);
		} 
		
		
		return back;
	}
	
	private void resetDueDate() {
		SpDbHelper dbHandler = Application.getDbHandler();
		
		// Unfinished documents of this location are reloaded and re-dated one by one.
		ArrayList<BasicListView> basicLV = dbHandler.getNedovrseniDokumentiIdByLokacijaArrayList(lokacijaId);
		
		Dokument doc;
		
		for(BasicListView basic : basicLV) {
			doc = DocFunctions.openDocument(basic.id);
			// datumValute becomes datumDVO plus rokPlacanja days; for example, a rokPlacanja of 15
			// gives 15 days later, and Calendar rolls over the month and year as needed.
			doc.datum = DateTimeUtil.getDate(null);
			doc.datumVrijeme = DateTimeUtil.getDateTime();
			doc.datumDVO = DateTimeUtil.getDate(null);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateTimeUtil.getDate(doc.datumDVO));
			calendar.add(Calendar.DAY_OF_MONTH, doc.rokPlacanja);
			doc.datumValute = DateTimeUtil.getDate(calendar.getTime());
			doc.save(dbHandler);
		}
		
	}	
	
	@Override
	public void onTabSelected(int position) {
		// Rebuilds the options menu each time the tab changes.
		invalidateOptionsMenu();
	}

	@Override
	public void titleChanged(String title) {
		setTitle(title);		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if(TAG_NOTE_VISIT_AND_EXIT_FRAGMENT.equals(dialog.getTag())) {
			// With no active visit, or one not yet ended, the visit tab records it. If that
			// fragment isn't registered, the visit is recorded here, the menu refreshed and a
			// write sync started.
			mObilazak = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), lokacijaId);
			Fragment fragment = mTabsAdapter.getRegisteredFragment(0);
			if(mObilazak == null || mObilazak.datumVrijemeKraj == null){
				if(fragment!=null){
					((VisitFragment)fragment).visitClicked();
				} else {
					VisitFragment.recordVisit(mObilazak, lokacijaId);
					invalidateOptionsMenu();
					StartServerWriteService();
				}
			} 
		}else if (TAG_CHECK_UNSENT.equals(dialog.getTag())) {
			// Confirming the unsent warning closes the location.
			finish();
		} else if (TAG_SYNC_FAILED.equals(dialog.getTag())){
			// A "yes" after a failed sync check starts a standard sync.
			ServiceStarter starter = new ServiceStarter(this);
			starter.startStandardSync();
		}
	}
	
	private class SyncCheckAsync extends AsyncTask<Void, Void, Boolean>{

		public SyncCheckAsync() {
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// False means data is waiting while neither service runs; the dialog appears only if
			// the activity is still visible.
			if(!result){
				if(NavigationVisitActivity.this.isActivityVisible){
						// Get instance of Vibrator from current Context
					    Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

					    // Vibrate for 600 milliseconds
					    vib.vibrate(600);
						DialogFragmentStyled dialog = DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
								.setTitleText(getString(R.string.app_name))
								.setMessageText(getString(R.string.sync_failed_dialog))
								.setOkButtonText(getString(R.string.yes))
								.setNoButtonText(getString(R.string.no));
						dialog.show(getFragmentManager(), TAG_SYNC_FAILED);
				}				
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean back = false;
			// A running write service counts as success, so no warning is raised.
			if(ServerWriteService.serviceWorking || ServerWriteReadService.serviceWorking){
				back = true;
			} else {
				SpDbHelper sp = Application.getDbHandler();
				
				Object[] obj = sp.getDataToWrite(sp.getDatabase());
				
				// Null or any entry counts as unsent data; photos are checked only when no data
				// entries are waiting.
				if (obj==null || (obj.length > 0)){
					back = false;
				} else {
					ArrayList<Foto> arr = sp.getFotosToWrite(sp.getDatabase());
	
					if (arr == null || (arr.size() > 0)){
						back = false;
					} else {
						
						back = true;
					}
				}
			}
			
			return back;
		}
		
	}
	
	/**
	 * A negative answer or a cancel on any of these dialogs does nothing.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		
	}
	
	/**
	 * Starts only the write sync, used after a visit is recorded without the fragment.
	 */
	private void StartServerWriteService(){
		ServiceStarter serviceStarter = new ServiceStarter(this);
		serviceStarter.startWriteSync();
	}

	@Override
	public void helpClicked() {
		// Help returns to the first tab, the visit tab.
		getActionBar().setSelectedNavigationItem(0);
	}	
}
