/*
 * Lets the user pick articles for one document, first through a group list and then through an
 * article list narrowed by group, search text, barcode scan or tag and storage filters. The
 * document ids, transaction type, group, search text and filters live in fields. They are saved to
 * and restored from the instance bundle and copied into each fragment's arguments by
 * selectFragment and getArticleData. Typing, scan results and filter-dialog results all pass
 * through searchOrTagChanged, which either falls back to the groups or shows or updates the
 * article list. The changing flag keeps the search listener from reacting while the code rewrites
 * the query itself.
 */
package com.brabetix.android.ui.order;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.ProtoActivity;
import com.brabetix.android.ui.client.ClientsFilterActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.util.TagHelper;
import com.brabetix.android.ui.util.view.FlowLayout;
import com.brabetix.android.ui.util.view.SearchView;

import java.util.ArrayList;

/**
 * The dialog listener receives the clear and delete confirmations, which are told apart by
 * fragment tag.
 */
public class NavigationArticleListActivity extends ProtoActivity implements
		ArticleGroupFragment.OnGroupSelectedListener,
		ArticleListFragment.ArticleDataListener, IDialogFragmentListener {
	/**
	 * Menu item ids, which also serve as sort order for clear and next; the tags item uses order
	 * 0, so it sorts first.
	 */
	private static final int MENU_NEXT = 1;
	private static final int MENU_CLEAR = 2;
	private static final int MENU_TAGS = 3;
	/**
	 * Request code for the filter activity; it is checked in onActivityResult only when the result
	 * is not a barcode scan.
	 */
	private static final int REQUEST_TAGS = 1;

	String dokumentId;
	String lokacijaId;
	String mLokacijaDiskontId;
	String cjenikId;
	String mergeCjenikId;
	VrstaTransakcijeEnum vrstaTransakcije;
	/**
	 * Position in navigationArray of the fragment being shown (0 groups, 1 list); it is saved so a
	 * restore reopens the same fragment.
	 */
	int navigation;
	String grupa = null;
	/**
	 * Used as fragment tags; code compares mFragment.getTag() with these entries, so their order
	 * must match the positions handled in selectFragment.
	 */
	String[] navigationArray = { "Grupa", "Lista" };
	/**
	 * True while code sets the search query itself, so onQueryTextChange does not treat the change
	 * as user input.
	 */
	boolean changing = false;
	Fragment mFragment = null;
	String mFragmentTag = null;
	private TextView title = null;
	/**
	 * Set by noGroupsFound(); once it is true, the add-to-document item is left out of every
	 * rebuilt menu.
	 */
	private boolean noGroupsFound = false;
	private boolean mHasTags;
	private Activity currentActivity;
	private String search;
	private ArrayList<TagFilter> tagFilter;
	/**
	 * Static, so it is shared by all instances; it is refreshed on each menu rebuild.
	 */
	private static boolean isBarcodeScannerAvailable = false;
	private ArrayList<SimpleFilter> storageFilter = null;
	private static final String TAG_DELETE = "tag_delete";
	private static final String TAG_CLEAR = "tag_clear";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.article_list_activity);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		currentActivity = this;

		// On recreation every value comes from the saved bundle, and the intent extras are not
		// read again.
		if (savedInstanceState != null) {

			this.dokumentId = savedInstanceState.getString("DokumentId");
			this.lokacijaId = savedInstanceState.getString("LokacijaId");
			this.mLokacijaDiskontId = savedInstanceState
					.getString("LokacijaDiskontId");
			this.cjenikId = savedInstanceState.getString("CjenikId");
			this.mergeCjenikId = savedInstanceState.getString("MergeCjenikId");
			this.vrstaTransakcije = VrstaTransakcijeEnum
					.fromCode(savedInstanceState.getString("VrstaTransakcije"));
			this.grupa = savedInstanceState.getString("Grupa");
			this.search = savedInstanceState.getString("searchText");
			this.mHasTags = savedInstanceState.getBoolean("mHasTags");
			this.tagFilter = savedInstanceState.getParcelableArrayList("tagFilter");
			this.storageFilter = savedInstanceState.getParcelableArrayList("storageFilter");
			
		} else {

			// Computed only on first creation; a restore reuses the saved value.
			mHasTags = hasTagsOrStorage();
			Bundle b = getIntent().getExtras();
			if (b != null) {
				this.lokacijaId = b.getString("LokacijaId");
				this.mLokacijaDiskontId = b.getString("LokacijaDiskontId");
				this.cjenikId = b.getString("CjenikId");
				if (b.containsKey("MergeCjenikId")) {
					mergeCjenikId = b.getString("MergeCjenikId");
				}
				this.vrstaTransakcije = VrstaTransakcijeEnum.fromCode(b
						.getString("VrstaTransakcije"));

				// For an existing document, loadDocument may replace the location, price list and
				// transaction type taken from the extras; otherwise a new id is generated.
				if (b.containsKey("DokumentId")) {
					this.dokumentId = b.getString("DokumentId");
					loadDocument();
				} else {
					this.dokumentId = GuidUtil.newId();
				}
			}
			//open document tab if copy
			if (b != null && b.containsKey("CopyDocument")
					&& b.getBoolean("CopyDocument")){
				Intent i = new Intent("com.brabetix.android.DOCUMENT_TAB");
				i.putExtras(b);
				try {
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Passing true lets the single in-storage entry start selected for storage transaction
			// types (see getStorageFilter).
			storageFilter = getStorageFilter(true);
		}
		
		if (savedInstanceState != null) {
			selectFragment(savedInstanceState.getInt("navigation", 0));
		} else {
			// On first start with a storage filter and a storage-related transaction type,
			// tagsSelected decides the first fragment: a selected storage entry opens the list
			// directly, otherwise the groups are shown.
			if (savedInstanceState == null 
					&& storageFilter != null 
					&& (ConfigHelper.getStorageTransactions(vrstaTransakcije)  ||
						ConfigHelper.getStorageFilterTransactions(vrstaTransakcije))) { 
				tagsSelected(null,storageFilter);
			} else {
				selectFragment(0);
			}
		}

		// The chip row is visible only when at least one tag or storage entry is selected.
		if (!hasSelectedStorage() && !hasSelectedTags()) {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.GONE);
		} else {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.VISIBLE);
			setSelectedTags();
		}
		ViewHelper.setClick(this, R.id.clearTags, mClearTagsListener);
		ViewHelper.setClick(this, R.id.buttonDelete, mDeleteListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the menu refreshes the add item after returning from other screens;
		// onSumChanged refreshes the total line.
		invalidateOptionsMenu();
		onSumChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view is recreated on each menu rebuild and gets back the current search text
		// without submitting.
		isBarcodeScannerAvailable = ConfigHelper.isBardcodeScannerAvailable();
		SearchView searchView = new SearchView(getActionBar().getThemedContext(), currentActivity, isBarcodeScannerAvailable);
		searchView.setQueryHint(getString(R.string.article_search));
		searchView.setQuery(search, false);
		getActionBar().setCustomView(searchView);
		getActionBar().setDisplayShowCustomEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				// Only user typing updates search and filters the list; changes made by
				// clearSearch, setSearchText or setArticleData are ignored here.
				if (!changing) {
					search = newText;
					searchOrTagChanged(true, false);
				}
				return true;
			}

			// Submit does nothing more, because filtering already ran on each text change.
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
			
		});
		menu.add(0, MENU_CLEAR, MENU_CLEAR, getString(R.string.clear)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// hasStavke reads mFragment, so a fragment must already have been chosen in onCreate
		// before the menu is built.
		if (!noGroupsFound && hasStavke()) {
			menu.add(0, MENU_NEXT, MENU_NEXT, getString(R.string.document_add))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// The filter icon appears only when storage is configured or product tags exist.
		if (hasTagsOrStorage()) {
			menu.add(0, MENU_TAGS, 0, getString(R.string.tag_tags))
					.setIcon(R.drawable.ic_filter)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("navigation", navigation);
		outState.putString("DokumentId", this.dokumentId);
		outState.putString("LokacijaId", this.lokacijaId);
		outState.putString("LokacijaDiskontId", this.mLokacijaDiskontId);
		outState.putString("CjenikId", this.cjenikId);
		outState.putString("MergeCjenikId", this.mergeCjenikId);
		// Stored with name() and read back through VrstaTransakcijeEnum.fromCode in onCreate.
		outState.putString("VrstaTransakcije", this.vrstaTransakcije.name());
		outState.putString("Grupa", this.grupa);
		outState.putBoolean("mHasTags", this.mHasTags);
		outState.putParcelableArrayList("tagFilter", tagFilter);
		outState.putParcelableArrayList("storageFilter", storageFilter);
		outState.putString("searchText", search);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_CLEAR:
			// This only asks for confirmation; clearDocument runs from onDialogPositiveClick when
			// the TAG_CLEAR dialog is confirmed.
			final String vrstaTransakcijeNaziv = ConfigHelper.getVrstaTransakcijeNaziv(this, vrstaTransakcije);
			DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
				.setTitleText(vrstaTransakcijeNaziv)
				.setMessageText(getString(R.string.document_clear_message) + " " + vrstaTransakcijeNaziv + "?")
				.setOkButtonText(getString(R.string.yes))
				.setNoButtonText(getString(R.string.no))
				.show(getFragmentManager(), TAG_CLEAR);
			break;
		case MENU_NEXT:
			// Opens the document tab for this same document, editable, passing every id this
			// screen holds.
			Intent intent = new Intent("com.brabetix.android.DOCUMENT_TAB");
			Bundle b = new Bundle();
			b.putString("LokacijaId", this.lokacijaId);
			b.putString("LokacijaDiskontId", mLokacijaDiskontId);
			b.putString("CjenikId", this.cjenikId);
			b.putString("MergeCjenikId", this.mergeCjenikId);
			b.putString("VrstaTransakcije", this.vrstaTransakcije.name());
			b.putString("DokumentId", this.dokumentId);
			b.putBoolean("ReadOnly", false);
			intent.putExtras(b);
			startActivity(intent);
			break;
		case MENU_TAGS:
			showTagDialog();
			break;
		case android.R.id.home:
			// Up from the article list returns to the groups; from the groups it closes the
			// activity.
			if (mFragment.getTag().equals(navigationArray[1])) {
				selectGroupFragment();
			} else {
				finish();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Returning to the groups drops the group, both filters and the search text. setSelectedTags
	 * then sees nothing selected and hides the chip row.
	 */
	private void selectGroupFragment() {
		grupa = null;
		tagFilter = null;
		storageFilter = null;
		setSelectedTags();
		selectFragment(0);
		clearSearch();
	}

	/**
	 * Builds the arguments from the current state, detaches the current fragment unless it is
	 * already the requested one, and adds the new one. Returns true only when a fragment was
	 * added. For example, selectFragment(1) while the list is showing returns false and leaves the
	 * list's old arguments, which is why callers then push changes through onSearchTextChanged or
	 * onTagsChanged.
	 */
	private boolean selectFragment(int position) {
		boolean selected = false;
		navigation = position;
		Bundle bundleLokacija = new Bundle();
		bundleLokacija.putString("DokumentId", this.dokumentId);
		bundleLokacija.putString("LokacijaId", this.lokacijaId);
		bundleLokacija.putString("LokacijaDiskontId", mLokacijaDiskontId);
		bundleLokacija.putString("CjenikId", this.cjenikId);
		bundleLokacija.putString("MergeCjenikId", this.mergeCjenikId);
		bundleLokacija.putString("VrstaTransakcije", this.vrstaTransakcije.name());
		bundleLokacija.putString("SearchText", search);
		// With no group, the key is left out altogether rather than stored as null.
		if (grupa != null) {
			bundleLokacija.putString("Grupa", grupa);
		}
		bundleLokacija.putInt("Status", 0);
		bundleLokacija.putParcelableArrayList("tagFilter", tagFilter);
		bundleLokacija.putParcelableArrayList("storageFilter", storageFilter);
		// The old fragment is detached in its own committed transaction before
		// addListFragmentToView adds the replacement.
		if (mFragment != null) {
			if (mFragment.getTag().equals(navigationArray[position])) {
				return selected;
			}
			FragmentManager fragMgr = getFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			ft.detach(mFragment);
			ft.commit();
		}

		switch (position) {
		case 0:
			mFragment = addListFragmentToView(ArticleGroupFragment.class,
					navigationArray[position], bundleLokacija);
			setTitle(getString(R.string.act_groups));
			selected = true;
			break;
		case 1:
			mFragment = addListFragmentToView(ArticleListFragment.class,
					navigationArray[position], bundleLokacija);
			if (grupa != null) {
				setTitle(grupa);
			} else {
				setTitle(getString(R.string.act_articles));
			}
			selected = true;
		}
		return selected;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the article list returns to the groups; every other key gets the default
		// handling. onBackPressed repeats this for the other back path.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mFragment.getTag().equals(navigationArray[1])) {
			selectGroupFragment();

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		if (mFragment.getTag().equals(navigationArray[1])) {
			selectGroupFragment();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The chosen group is stored first, so the list fragment's arguments carry it.
	 */
	public void onGroupSelected(String grupa) {
		this.grupa = grupa;
		selectFragment(1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Scan results are checked first; a scan with empty contents changes nothing, and
		// REQUEST_TAGS is handled only when the result is not a scan.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, data);
		if (scanResult != null) {
			if (!StringUtil.isNullOrEmpty(scanResult.getContents())) {
				setSearchText(scanResult.getContents());
			}
		} else {
			switch (requestCode) {
			case REQUEST_TAGS:
				// A cancelled filter dialog leaves both filters unchanged.
				if (resultCode == RESULT_OK)  {
					// The dialog returns both lists under the same keys showTagDialog used to send
					// them.
					tagFilter = data.getParcelableArrayListExtra("TAG_LIST");
					storageFilter = data.getParcelableArrayListExtra("STATUS_LIST");
					tagsSelected(tagFilter, storageFilter);
				}
				break;
			}
		}
	}

	/**
	 * Values from the stored document override those from the intent; if no document is found, the
	 * intent values stay. The discount location and merge price list are never changed here.
	 */
	private void loadDocument() {
		Dokument dokument = DocFunctions
				.openDocument(dokumentId);
		if (dokument != null) {
			this.lokacijaId = dokument.lokacijaId;
			this.cjenikId = dokument.cjenikId;
			this.vrstaTransakcije = dokument.vrstaTransakcije;
		}
	}

	/**
	 * Filters count only when an entry is selected. If nothing narrows the list (empty search, no
	 * selected tag or storage entry, empty group), it goes back to the groups. Otherwise it
	 * switches from the groups to the list, whose fresh arguments include the search and filters,
	 * or forwards only the flagged kind of change to a list already showing. Example: typing "a"
	 * on the groups opens the list; typing "ab" next calls onSearchTextChanged("ab").
	 */
	private void searchOrTagChanged(boolean isSearch, boolean tag) {
		boolean hasTags = false;
		boolean hasStorage = false;
		if (storageFilter != null) {
			for (SimpleFilter f : storageFilter) {
				if (f.selected) {
					hasStorage = true;
					break;
				}
			}
		}
		if (tagFilter != null){
			for (TagFilter f: tagFilter){
				if (f.selected){
					hasTags = true;
					break;
				}
			}
		}
		if (StringUtil.isNullOrEmpty(search) && !hasTags && !hasStorage
				&& StringUtil.isNullOrEmpty(grupa)) {
			selectGroupFragment();
		} else {
			if (mFragment == null) {
				selectFragment(1);
			} else if (mFragment.getTag().equals(navigationArray[0])) {
				selectFragment(1);
			} else if (isSearch) {
				ArticleListFragment lf = (ArticleListFragment) mFragment;
				lf.onSearchTextChanged(search);
			} else if (tag) {
				ArticleListFragment lf = (ArticleListFragment) mFragment;
				lf.onTagsChanged(tagFilter, storageFilter);
			}
		}
	}

	/**
	 * Holds the same content as the arguments built in selectFragment, for ArticleListFragment to
	 * request.
	 */
	public Bundle getArticleData() {
		Bundle bundle = new Bundle();
		bundle.putString("DokumentId", this.dokumentId);
		bundle.putString("LokacijaId", this.lokacijaId);
		bundle.putString("LokacijaDiskontId", mLokacijaDiskontId);
		bundle.putString("CjenikId", this.cjenikId);
		bundle.putString("MergeCjenikId", this.mergeCjenikId);
		bundle.putString("VrstaTransakcije", this.vrstaTransakcije.name());
		bundle.putString("SearchText", search);
		if (grupa != null) {
			bundle.putString("Grupa", grupa);
		}
		bundle.putInt("Status", 0);
		bundle.putParcelableArrayList("tagFilter", tagFilter);
		bundle.putParcelableArrayList("storageFilter", storageFilter);
		return bundle;
	}

	private void setTitle(String title) {
		if (this.title != null) {
			this.title.setText(title);
		}
	}

	/**
	 * Lets the list fragment push its state back. If a SearchText key is present, the search is
	 * cleared whatever its value. Filters only redraw the chips; no new filtering happens here,
	 * and changing stays true throughout.
	 */
	public void setArticleData(Bundle b) {
		changing = true;
		if (b.containsKey("SearchText")) {
			clearSearch();
		}
		if (b.containsKey("Grupa")) {
			grupa = b.getString("Grupa");
		}
		if (b.containsKey("tagFilter")) {
			tagFilter = b.getParcelableArrayList("tagFilter");
		}
		if (b.containsKey("storageFilter")) {
			storageFilter = b.getParcelableArrayList("storageFilter");
		}
		setSelectedTags();
		changing = false;
	}

	/**
	 * changing is always reset to false afterwards.
	 */
	public void clearSearch(boolean silent) {
		changing = silent;
		clearSearch();
		changing = false;
	}

	/**
	 * The menu is rebuilt so the add item disappears.
	 */
	public void noGroupsFound() {
		noGroupsFound = true;
		invalidateOptionsMenu();
	}

	/**
	 * Deletes the stored document, tells the list fragment if it is showing, then closes the
	 * screen.
	 */
	private void deleteDokument() {
		DocFunctions.deleteDokument(this.dokumentId);
		if (mFragment.getTag().equals(navigationArray[1])) {
			((ArticleListFragment) mFragment).dokumentDeleted(true);
		}
		finish();
	}

	/**
	 * While the groups show, storage is asked directly; otherwise the list fragment answers.
	 */
	public boolean hasStavke() {
		if (mFragment.getTag().equals(navigationArray[0])) {
			return DocFunctions.hasDokumentStavke(this.dokumentId);
		} else {
			return ((ArticleListFragment) mFragment).hasStavke();
		}
	}
	
	/**
	 * True when storage is configured; otherwise true only if the PROIZVODTAG tag set exists and
	 * has at least one entry.
	 */
	private boolean hasTagsOrStorage() {
		boolean result = true;
		if (!ConfigHelper.hasStorage()) {
			Tagovi tags = Application.getDbHandler().getTagovi("PROIZVODTAG");
			if (tags == null || tags.tagoviList == null
					|| tags.tagoviList.length <= 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Sends the current storage list (not preselected) and the merged tag list; the reply arrives
	 * under REQUEST_TAGS.
	 */
	private void showTagDialog() {
		Intent i = new Intent(this, ClientsFilterActivity.class);
		i.putExtra("MODE", 1);
		i.putExtra("STATUS_LIST", getStorageFilter(false));
		i.putExtra("TAG_LIST", getTagFilter());
		startActivityForResult(i, REQUEST_TAGS);
	}
	
	/**
	 * Both filters become empty lists rather than null. Empty lists count as no filter, so with no
	 * search or group the refilter returns to the groups.
	 */
	private View.OnClickListener mClearTagsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHelper.setVisibility(NavigationArticleListActivity.this,
					R.id.layoutTags,
					View.GONE);
			FlowLayout fl = (FlowLayout) findViewById(R.id.tags);
			fl.removeAllViews();
			tagFilter = new ArrayList<TagFilter>();
			storageFilter = new ArrayList<SimpleFilter>();
			searchOrTagChanged(false, true);
		}
	};
	
	private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                final String vrstaTransakcijeNaziv = ConfigHelper.getVrstaTransakcijeNaziv(NavigationArticleListActivity.this, vrstaTransakcije);
                DialogFragmentStyled.newInstance(R.style.Theme_Turqouise)
                    .setTitleText(vrstaTransakcijeNaziv)
                    .setMessageText(getString(R.string.document_delete_message) + " " + vrstaTransakcijeNaziv + "?")
                    .setOkButtonText(getString(R.string.yes))
                    .setNoButtonText(getString(R.string.no))
                    .show(getFragmentManager(), TAG_DELETE);
        }
	};

	private ArrayList<TagFilter> getTagFilter(){
		return TagHelper.getTagFilter("PROIZVODTAG", tagFilter);
	}
	
    /**
     * Returns null when storage is not configured and the existing list when there is one.
     * Otherwise it builds a single in-storage entry, selected only when initial is true and the
     * transaction type is listed in either storage setting. Example: the first start of a storage
     * transaction gives one selected entry, so onCreate opens the list already filtered.
     */
    private ArrayList<SimpleFilter> getStorageFilter(boolean initial) {
		ArrayList<SimpleFilter> result;
		if (!ConfigHelper.hasStorage()) {
			result = null;
		} else if (storageFilter != null) {
			result = storageFilter;
		} else {
			result = new ArrayList<SimpleFilter>();
			SimpleFilter f = new SimpleFilter();
			f.naziv = getString(R.string.storage_in_storage);
			f.id = "in_storage";
			if (initial && 
					(ConfigHelper.getStorageTransactions(vrstaTransakcije) ||
						ConfigHelper.getStorageFilterTransactions(vrstaTransakcije))) {
				f.selected = true;
			}
			result.add(f);
		}
		return result;
	}
	
    /**
     * True only if some entry is selected; a null or empty list gives false.
     */
    private boolean hasSelectedTags() {
    	if (tagFilter == null || tagFilter.size() <= 0) {
    		return false;
    	} else{
			for (TagFilter t : tagFilter) {
				if (t.selected) {
					return true;
				}
			}
		}
    	return false;
    }
	
    /**
     * Same rule as hasSelectedTags, applied to the storage entries.
     */
    private boolean hasSelectedStorage() {
    	if (storageFilter == null || storageFilter.size() <= 0) {
    		return false;
    	} else{
			for (SimpleFilter t : storageFilter) {
				if (t.selected) {
					return true;
				}
			}
		}
    	return false;
    }

	/**
	 * Rebuilds the chip row from scratch. The row shows only when something is selected, but then
	 * every entry of both lists gets a label, selected or not.
	 */
	private void setSelectedTags() {
		FlowLayout fl = (FlowLayout) findViewById(R.id.tags);
		fl.removeAllViews();
		
		if (!hasSelectedTags() && !hasSelectedStorage()) {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.GONE);
		} else {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.VISIBLE);
			if (tagFilter != null && tagFilter.size() > 0) {
				if (tagFilter != null && tagFilter.size() > 0) {
					for (TagFilter s : tagFilter) {
						fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, this));
					}
				}
			}
			if (storageFilter != null && storageFilter.size() > 0) {
				if (storageFilter != null && storageFilter.size() > 0) {
					for (SimpleFilter s : storageFilter) {
						fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, this));
					}
				}
			}
		}
	}

	/**
	 * Stores both lists, redraws the chips, then refilters as a tag change.
	 */
	private void tagsSelected(ArrayList<TagFilter> tagList, ArrayList<SimpleFilter> storageList) {
		this.tagFilter = tagList;
		this.storageFilter = storageList;
		setSelectedTags();
		searchOrTagChanged(false, true);
	}
	
	/**
	 * changing keeps setQuery(null) from re-entering the search path; search ends as an empty
	 * string, not null.
	 */
	private void clearSearch(){
		changing = true;
		((SearchView) getActionBar().getCustomView()).setQuery(null, false);
		search = "";
		changing = false;
	}

	/**
	 * Submits the text with changing set, so the listener stays quiet and the search runs exactly
	 * once through the explicit call.
	 */
	private void setSearchText(String text) {
		changing = true;
		SearchView sv = ((SearchView) getActionBar().getCustomView());
		sv.setQuery(text, true);
		this.search = text;
		searchOrTagChanged(true, false);
		changing = false;
	}
	
	/**
	 * Opens the stored document, recalculates it with the rounding setting, and adds up each
	 * item's ukupnoIznosBezZaglavlja. It shows currency, sum and brStavaka, using the singular
	 * label only when the count is 1. For example, items of 10.5 and 4.5 show 15 formatted. With
	 * no document it shows zero and the plural label.
	 */
	public void onSumChanged() {
		ViewHelper.setVisibility(this, R.id.layoutInfo, View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.textViewInfo);
		if (tv != null) {
			Dokument doc = DocFunctions
					.openDocument(this.dokumentId);
			String cSymbol = ConfigHelper.getCurrency();
			if (doc != null) {
				doc.izracunajSve(ConfigHelper.isAmountsRounded());
				Double iznos = 0D;
				for (DokumentStavka ds : doc.stavke) {
					iznos += ds.ukupnoIznosBezZaglavlja;
				}
				String note = "<font color=#00a59c>"
						+ cSymbol
						+ " "
						+ StringHelper.formatCurrency(iznos)
						+ "</font> / ";
				note = note + String.valueOf(doc.brStavaka) + " ";
				tv.setText(Html.fromHtml(note
						+ (doc.brStavaka == 1 ? getString(R.string.article_item)
								: getString(R.string.article_items))));
			} else {
				if (tv != null) {
					String note = "<font color=#00a59c>"
							+ cSymbol + " 0</font> / 0 ";
					tv.setText(Html
							.fromHtml(note + getString(R.string.article_items)));
				}
			}
		}
	}

    /**
     * The two dialogs are told apart by fragment tag; the negative and cancel callbacks do
     * nothing.
     */
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (TAG_DELETE.equals(dialog.getTag())) {
                deleteDokument();
        } else if (TAG_CLEAR.equals(dialog.getTag())) {
        	clearDocument();
        }
    }

    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    public void onDialogCancel(DialogFragment dialog) {

    }
    
    /**
     * A document with status 1 or 2 is not cleared, and a toast is shown instead. Otherwise any
     * stored document gets status 3 and is deleted, and the article list tab restarts with
     * FLAG_ACTIVITY_CLEAR_TOP. No DokumentId is passed, so onCreate generates a new id. Start
     * failures go to the application exception handler.
     */
    private void clearDocument(){
    	Dokument document = Dokument.get(Application.getDbHandler(), dokumentId);
		if (document != null && (document.status == 1 || document.status == 2)){
				Toast.makeText(this, "Error: Can't clear document.", Toast.LENGTH_SHORT).show();
		} else {
			if (document != null){
				document.status = 3;
				document.delete(Application.getDbHandler());
			}
			Intent i = new Intent("com.brabetix.android.ARTICLE_LIST_TAB");
			Bundle b = new Bundle();
			b.putString("LokacijaId", lokacijaId);
			b.putString("LokacijaDiskontId", mLokacijaDiskontId);
			b.putString("CjenikId", cjenikId);
			b.putString("VrstaTransakcije", vrstaTransakcije.name());
			b.putString("MergeCjenikId", mergeCjenikId);
			i.putExtras(b);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(i);
			} catch (Exception e) {
				Application.getExceptionHandler().handle(e);
			}
		}
    }
}
