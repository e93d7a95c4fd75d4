/*
 * Runs the article picking screen for one internal order. It swaps between a group list fragment
 * and an article list fragment, and keeps the state both need: order id, price list id, chosen
 * group, search text, and tag and storage filters. That state is restored from saved state or read
 * from the launch intent, packed into fragment arguments by selectFragment, and handed out again
 * through getArticleData. Picking a group opens the article list, while Back or clearing every
 * filter returns to the groups and resets group and filters. New filters arriving through
 * tagsSelected redraw the filter labels and are routed through searchOrTagChanged.
 */
package com.brabetix.android.ui.storage;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.ITagsSelectedListener;
import com.brabetix.android.ui.SingleFragmentActivity;
import com.brabetix.android.ui.tag.TagSelectionDialogFragment;
import com.brabetix.android.ui.util.TagHelper;
import com.brabetix.android.ui.util.view.FlowLayout;

import java.util.ArrayList;

public class InternalOrderArticleListActivity extends SingleFragmentActivity implements InternalOrderGroupFragment.OnGroupSelectedListener,
		InternalOrderListFragment.ArticleDataListener, ITagsSelectedListener {

	/**
	 * Null means no group is chosen, and the "Grupa" key is then left out of every bundle built
	 * here.
	 */
	private String grupa = null;
	private String cjenikId;
	private String internaNarudbaId;
	/**
	 * Active filters, where null and empty both mean no filter of that kind; searchOrTagChanged
	 * treats them the same way.
	 */
	private ArrayList<TagFilter> tagFilter;
	private ArrayList<SimpleFilter> storageFilter;
	/**
	 * Entries serve as the fragment tags and are indexed by navigation position: 0 is the group
	 * list and 1 the article list, so comparing mFragment.getTag() with them tells which one is
	 * showing.
	 */
	private final String[] navigationArray = new String[] { "Grupa", "Lista" };
	/**
	 * Last position passed to selectFragment, saved so a recreated activity reopens the same
	 * fragment.
	 */
	private int navigation;
	private boolean mHasTags;
	private ListFragment mFragment = null;
	private String searchText = "";
	/**
	 * Only noGroupsFound assigns this, and only to true, so once set the add menu item stays
	 * hidden for this activity instance.
	 */
	private boolean noGroupsFound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keys read here match those written in onSaveInstanceState, and saved state is
		// preferred over the intent.
		if (savedInstanceState != null) {
			internaNarudbaId = savedInstanceState.getString("DokumentId");
			cjenikId = savedInstanceState.getString("CjenikId");
			grupa = savedInstanceState.getString("Grupa");
			searchText = savedInstanceState.getString("searchText");
			mHasTags = savedInstanceState.getBoolean("mHasTags");
			tagFilter = savedInstanceState.getParcelableArrayList("tagFilter");
			storageFilter = savedInstanceState.getParcelableArrayList("storageFilter");
		} else {
			mHasTags = hasTagsOrStorage();
			Bundle b = getIntent().getExtras();
			if (b != null) {
				if (b.containsKey("DokumentId")) {
					internaNarudbaId = b.getString("DokumentId");
				}
				cjenikId = b.getString("CjenikId");
			}
			// Without a DokumentId extra a new id is generated, so the screen always has an order
			// id, even for an order not yet in the database.
			if (internaNarudbaId == null) {
				internaNarudbaId = GuidUtil.newId();
			}

			// Passing true preselects the in-storage filter on a first start when storage is
			// configured; otherwise storageFilter stays null.
			storageFilter = getStorageFilter(true);
			setSelectedTags();
		}

		ImageButton bTags = (ImageButton) findViewById(R.id.clearTags);
		// The filter button is shown only when storage is configured or product tags exist.
		if (hasTagsOrStorage()) {
			bTags.setVisibility(View.VISIBLE);
			bTags.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTagDialog();
				}
			});
		} else {
			bTags.setVisibility(View.GONE);
		}


		if (savedInstanceState != null) {
			// Restore navigation
			selectFragment(savedInstanceState.getInt("navigation", 0));
		} else {
			// A fresh start opens the article list; a restored one reopens whichever fragment was
			// showing.
			selectFragment(1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the menu on each resume, so the add item is re-checked against the order's
		// current items in the database.
		invalidateOptionsMenu();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, 0, 0, getString(R.string.document_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Add is offered only when groups were found and the order already has at least one item.
		if (!noGroupsFound && hasStavke()) {
			menu.add(Menu.NONE, 1, 1, getString(R.string.document_add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate under the same name.
		outState.putInt("navigation", navigation);
		outState.putString("DokumentId", internaNarudbaId);
		outState.putString("CjenikId", cjenikId);
		outState.putString("Grupa", grupa);
		outState.putBoolean("mHasTags", mHasTags);
		outState.putParcelableArrayList("tagFilter", tagFilter);
		outState.putParcelableArrayList("storageFilter", storageFilter);
		outState.putString("searchText", searchText);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home from the article list goes back to the groups and resets the filters; from
				// the groups it closes the screen.
				if (mFragment.getTag().equals(navigationArray[1])) {
					selectGroupFragment();
				} else {
					finish();
				}
				break;
			case 0:
				String naziv = getString(R.string.internal_order_title);
				// The order is deleted only from dialogDeleteClickListener, when the positive
				// button is chosen.
				new AlertDialog.Builder(this).setIcon(R.drawable.client_notes_green).setTitle(naziv).setMessage(getString(R.string.document_delete_message) + " " + naziv + "?").setPositiveButton(getString(R.string.yes), dialogDeleteClickListener).setNegativeButton(getString(R.string.no), dialogDeleteClickListener).show();
				break;
			case 1:
				// Opens the recap of this order in editable mode.
				Intent intent = new Intent(this, InternalOrderRecapActivity.class);
				Bundle b = new Bundle();
				b.putString("DokumentId", internaNarudbaId);
				b.putBoolean("ReadOnly", false);
				intent.putExtras(b);
				startActivity(intent);
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	private void selectFragment(int position) {
		// Recorded before the early return, so it matches the fragment that stays visible.
		navigation = position;

		// Carries the same keys as getArticleData, so the new fragment starts with the current
		// order, group, search and filters.
		Bundle bundleLokacija = new Bundle();
		bundleLokacija.putString("DokumentId", internaNarudbaId);
		bundleLokacija.putString("SearchText", searchText);
		if (grupa != null) {
			bundleLokacija.putString("Grupa", grupa);
		}
		bundleLokacija.putInt("Status", 0);
		bundleLokacija.putParcelableArrayList("tagFilter", tagFilter);
		bundleLokacija.putParcelableArrayList("storageFilter", storageFilter);
		bundleLokacija.putString("CjenikId", cjenikId);

		// Remove current fragment
		if (mFragment != null) {
			// Selecting the fragment that is already shown does nothing, so it is not added a
			// second time.
			if (mFragment.getTag().equals(navigationArray[position])) {
				return;
			}
			FragmentManager fragMgr = getFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			// Detaching removes the old fragment's view before the new one is added.
			ft.detach(mFragment);
			ft.commit();
		}

		switch (position) {
			case 0:
				mFragment = addListFragmentToView(InternalOrderGroupFragment.class,
						navigationArray[position], bundleLokacija);
				setTitle(getString(R.string.act_groups));
				break;
			case 1:
				mFragment = addListFragmentToView(InternalOrderListFragment.class,
						navigationArray[position], bundleLokacija);
				setTitle(getString(R.string.act_articles));
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		// Back from the article list is consumed and shows the groups; any other key, or Back on
		// the groups, goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mFragment.getTag().equals(navigationArray[1])) {
			selectGroupFragment();
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	@Override
	public void onGroupSelected(String grupa) {
		this.grupa = grupa;
		selectFragment(1);
	}

	/**
	 * Example: empty search, null tags and an empty storage list return to the groups; any search
	 * text or non-empty filter keeps or opens the article list.
	 */
	private void searchOrTagChanged() {
		if ((searchText == null || searchText.length() <= 0)
				&& (tagFilter == null || tagFilter.isEmpty())
				&& (storageFilter == null || storageFilter.isEmpty())) {
			selectGroupFragment();
		} else {
			if (mFragment == null) {
				selectFragment(1);
			} else if (mFragment.getTag().equals(navigationArray[0])) {
				selectFragment(1);
			} else {
				// If the article list is already showing, it is updated in place with the new
				// filters instead of being recreated.
				InternalOrderListFragment lf = (InternalOrderListFragment) mFragment;
				lf.onTagsChanged(tagFilter, storageFilter);
			}
		}
	}


	@Override
	public Bundle getArticleData() {
		Bundle bundle = new Bundle();
		bundle.putString("CjenikId", cjenikId);
		bundle.putString("DokumentId", internaNarudbaId);
		bundle.putString("SearchText", searchText);
		if (grupa != null) {
			bundle.putString("Grupa", grupa);
		}
		bundle.putInt("Status", 0);
		bundle.putParcelableArrayList("tagFilter", tagFilter);
		bundle.putParcelableArrayList("storageFilter", storageFilter);
		return bundle;
	}

	@Override
	public void setArticleData(Bundle b) {
		if (b.containsKey("SearchText")) {
			searchText = "";
		}
		if (b.containsKey("Grupa")) {
			grupa = b.getString("Grupa");
		}
	}

	@Override
	public void clearSearch() {
		searchText = "";
	}

	@Override
	public void noGroupsFound() {
		// Rebuilds the menu so the add item disappears.
		this.noGroupsFound = true;
		invalidateOptionsMenu();
	}

	private void selectGroupFragment() {
		// Clears the group and both filters and redraws the empty labels before switching, so the
		// group fragment is opened without them.
		grupa = null;
		tagFilter = null;
		storageFilter = null;
		setSelectedTags();
		selectFragment(0);
		searchText = "";
	}

	private final DialogInterface.OnClickListener dialogDeleteClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					deleteOrder();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	/**
	 * Deletes the order only if it exists in the database, tells a visible article list about it,
	 * and always closes the screen.
	 */
	private void deleteOrder() {
		SpDbHelper dbHandler = Application.getDbHandler();
		InternaNarudzba narudba = InternaNarudzba.get(dbHandler, internaNarudbaId);
		if (narudba != null) {
			narudba.delete(dbHandler);
		}
		if (mFragment.getTag().equals(navigationArray[1])) {
			((InternalOrderListFragment) mFragment).dokumentDeleted();
		}
		finish();
	}

	private boolean hasStavke() {
		SpDbHelper dbHandler = Application.getDbHandler();
		InternaNarudzba narudba = InternaNarudzba.get(dbHandler, internaNarudbaId);
		// True only when the order exists and its stavke list is non-null and non-empty.
		return !(narudba == null || narudba.stavke == null) && narudba.stavke.size() > 0;
	}

	private boolean hasTagsOrStorage() {
		// With storage configured this is always true; otherwise it is true only when the
		// PROIZVODTAG list has at least one entry.
		boolean hasTags = true;
		if (!ConfigHelper.hasStorage()) {
			Tagovi tags = Application.getDbHandler().getTagovi("PROIZVODTAG");
			if (tags == null || tags.tagoviList == null || tags.tagoviList.length <= 0) {
				hasTags = false;
			}
		}
		return hasTags;
	}

	private void showTagDialog() {
		// The dialog receives every product tag, marked if currently selected, plus the storage
		// filter built without forced preselection.
		TagSelectionDialogFragment dialog = TagSelectionDialogFragment.newInstance(
				1, getTagFilter(), getStorageFilter(false), null);
		dialog.show(this.getFragmentManager(), "tagSelection");
	}

	private ArrayList<TagFilter> getTagFilter() {
		// Example: tags {"A","B"} with tagFilter holding "B" produce A unselected and B selected;
		// with no stored tags the result is empty.
		ArrayList<TagFilter> result = new ArrayList<>();
		Tagovi tags = Application.getDbHandler().getTagovi("PROIZVODTAG");
		if (tags != null && tags.tagoviList != null && tags.tagoviList.length > 0) {
			for (int i = 0; i < tags.tagoviList.length; i++) {
				TagFilter tf = new TagFilter();
				tf.naziv = tags.tagoviList[i];
				//Determinate if the tag is selected
				if (tagFilter != null) {
					for (TagFilter s : tagFilter) {
						if (s.naziv.equals(tf.naziv)) {
							tf.selected = true;
							break;
						}
					}
				}
				result.add(tf);
			}
		}
		return result;
	}

	private ArrayList<SimpleFilter> getStorageFilter(boolean initial) {
		// Returns null without storage; otherwise one in_storage entry, selected when initial is
		// true or when storageFilter already contains an entry with the same naziv.
		if (!ConfigHelper.hasStorage()) {
			return null;
		}
		ArrayList<SimpleFilter> result = new ArrayList<>();
		SimpleFilter f = new SimpleFilter();
		f.naziv = getString(R.string.storage_in_storage);
		f.id = "in_storage";
		if (initial) {
			f.selected = true;
		}
		//Determinate if the tag is selected
		if (storageFilter != null) {
			for (SimpleFilter s : storageFilter) {
				if (s.naziv.equals(f.naziv)) {
					f.selected = true;
					break;
				}
			}
		}
		result.add(f);
		return result;
	}

	@Override
	public void tagsSelected(ArrayList<TagFilter> tagList) {

	}

	// Set tags
	private void setSelectedTags() {
		// Rebuilds the filter labels from scratch, one per tag and storage entry. The layout stays
		// INVISIBLE, keeping its space, when both filters are null or empty.
		FlowLayout fl = (FlowLayout) findViewById(R.id.tags);
		fl.removeAllViews();
		fl.setVisibility(View.INVISIBLE);
		if (tagFilter != null && tagFilter.size() > 0) {
			fl.setVisibility(View.VISIBLE);
			if (tagFilter != null && tagFilter.size() > 0) {
				for (TagFilter s : tagFilter) {
					fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, this));
				}
			}
		}
		if (storageFilter != null && storageFilter.size() > 0) {
			fl.setVisibility(View.VISIBLE);
			if (storageFilter != null && storageFilter.size() > 0) {
				for (SimpleFilter s : storageFilter) {
					fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, this));
				}
			}
		}
	}


	@Override
	public void tagsSelected(ArrayList<TagFilter> tagList, ArrayList<SimpleFilter> statusList, ArrayList<SimpleFilter> planObilaskaList) {
		// statusList becomes the storage filter and planObilaskaList is not used; the labels are
		// redrawn before routing so they match the new filters.
		tagFilter = tagList;
		storageFilter = statusList;
		setSelectedTags();
		searchOrTagChanged();
	}
}
