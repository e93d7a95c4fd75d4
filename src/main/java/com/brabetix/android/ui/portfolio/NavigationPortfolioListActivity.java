/*
 * Shows a price list's articles in two modes: a group fragment and a list fragment, switched
 * inside one container, with a search box in the action bar and tag and storage filters picked in
 * ClientsFilterActivity. The price list id, chosen group, search text and both filter lists live
 * in fields. They are saved and restored across recreation and copied into a bundle for each new
 * fragment or when a fragment asks through ArticleDataListener. Choosing a group opens the list,
 * and Back or Home from the list resets every filter and returns to the groups. The changing flag
 * mutes search callbacks while the code edits the search text itself.
 */
package com.brabetix.android.ui.portfolio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.ProtoActivity;
import com.brabetix.android.ui.client.ClientsFilterActivity;
import com.brabetix.android.ui.order.ArticleGroupFragment;
import com.brabetix.android.ui.order.ArticleListFragment;
import com.brabetix.android.ui.util.TagHelper;
import com.brabetix.android.ui.util.view.FlowLayout;
import com.brabetix.android.ui.util.view.SearchView;

import java.util.ArrayList;

public class NavigationPortfolioListActivity extends ProtoActivity
		implements ArticleGroupFragment.OnGroupSelectedListener, ArticleListFragment.ArticleDataListener {
	/**
	 * Request code for the filter activity, matched in onActivityResult.
	 */
	private static final int REQUEST_TAGS = 1;
	private static final int MENU_TAGS = Menu.FIRST + 2;

	private String grupa = null;
	/**
	 * Each entry doubles as a fragment tag, and its index equals the navigation position, so
	 * mFragment.getTag() tells which mode is on screen.
	 */
	private final String[] navigationArray = new String[] { "Grupa", "Lista" };

	/**
	 * While true, onQueryTextChange ignores text changes, so clearing the search box from code
	 * does not re-enter searchOrTagChanged.
	 */
	private boolean changing = false;

	private Fragment mFragment = null;
	private TextView title = null;
	private Activity currentActivity;

	/**
	 * Position of the fragment on screen: 0 for groups, 1 for the article list.
	 */
	private int navigation;

	private String cjenikId;
	private boolean mHasTags;
	private ArrayList<TagFilter> tagFilter;
	/**
	 * Stays null when storage is not configured, because getStorageFilter returns null then.
	 */
	private ArrayList<SimpleFilter> storageFilter = null;
	private String search;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_list_activity);
		ViewHelper.setVisibility(this, R.id.layoutInfo, View.GONE);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		currentActivity = this;

		// A recreated activity takes everything from saved state, while a fresh start reads the
		// price list id from the intent and seeds the storage filter.
		if (savedInstanceState != null) {
			cjenikId = savedInstanceState.getString("CjenikId");
			grupa = savedInstanceState.getString("Grupa");
			search = savedInstanceState.getString("searchText");

			mHasTags = savedInstanceState.getBoolean("mHasTags");
			tagFilter = savedInstanceState.getParcelableArrayList("tagFilter");
			storageFilter = savedInstanceState.getParcelableArrayList("storageFilter");
		} else {
			mHasTags = hasTagsOrStorage();
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				cjenikId = extras.getString("CjenikId");
			}
			storageFilter = getStorageFilter();
		}

		if (savedInstanceState != null) {
			selectFragment(savedInstanceState.getInt("navigation", 0));
		} else {
			selectFragment(0);
		}

		// The chip row is shown only when at least one tag or storage entry is marked selected.
		if (!hasSelectedStorage() && !hasSelectedTags()) {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.GONE);
		} else {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.VISIBLE);
		}

		ViewHelper.setClick(this, R.id.clearTags, mClearTagsListener);
		ViewHelper.setVisibility(this, R.id.layoutInfo, View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		onSumChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean hasTags = ConfigHelper.isBardcodeScannerAvailable();
		final SearchView searchView = new SearchView(getActionBar().getThemedContext(), currentActivity, hasTags);
		searchView.setQueryHint(getString(R.string.article_search));
		// The listener is attached after this call, so restoring the saved text does not start a
		// search.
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
				if (!changing) {
					search = newText;
					searchOrTagChanged(true, false);
				}
				return true;
			}

		});
		// The filter item appears only when storage is configured or product tags exist.
		if (hasTagsOrStorage()) {
			menu.add(Menu.NONE, MENU_TAGS, Menu.NONE, getString(R.string.tag_tags)).setIcon(R.drawable.ic_filter)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("navigation", navigation);

		outState.putString("CjenikId", cjenikId);
		outState.putString("Grupa", grupa);

		outState.putBoolean("mHasTags", mHasTags);
		outState.putParcelableArrayList("tagFilter", tagFilter);
		outState.putParcelableArrayList("storageFilter", storageFilter);

		outState.putString("searchText", search);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// In list mode Home goes back to the groups instead of closing the activity.
				if (mFragment.getTag().equals(navigationArray[1])) {
					selectGroupFragment();
				} else {
					finish();
				}
				break;
			case MENU_TAGS:
				showTagDialog();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Clears all filter state before building the group fragment, then empties the search box
	 * under the changing guard so that step does not trigger another search.
	 */
	private void selectGroupFragment() {
		grupa = null;
		search = null;
		tagFilter = null;
		storageFilter = null;
		setSelectedTags();
		selectFragment(0);
		clearSearch();
	}

	/**
	 * Returns true only when a new fragment was attached. It returns false when the requested mode
	 * is already showing or the position is neither 0 nor 1. For example, calling it with 1 while
	 * "Lista" is showing leaves the list untouched, so later search changes reach that fragment
	 * through onSearchTextChanged instead.
	 */
	private boolean selectFragment(int position) {
		boolean result = false;
		navigation = position;

		// Uses the same keys as getArticleData, so a new fragment and one that asks later see the
		// same state.
		final Bundle bundleLokacija = new Bundle();
		bundleLokacija.putString("CjenikId", cjenikId);
		bundleLokacija.putInt("mode", 1);
		bundleLokacija.putString("SearchText", search);
		if (grupa != null) {
			bundleLokacija.putString("Grupa", grupa);
		}
		bundleLokacija.putInt("Status", 4);
		bundleLokacija.putParcelableArrayList("tagFilter", tagFilter);
		bundleLokacija.putParcelableArrayList("storageFilter", storageFilter);

		// The old fragment is detached in its own committed transaction before the new one is
		// added.
		if (mFragment != null) {
			if (mFragment.getTag().equals(navigationArray[position])) {
				return result;
			}
			final FragmentManager fragMgr = getFragmentManager();
			final FragmentTransaction ft = fragMgr.beginTransaction();
			ft.detach(mFragment);
			ft.commit();
		}

		switch (position) {
			case 0:
				mFragment = addListFragmentToView(ArticleGroupFragment.class, navigationArray[position], bundleLokacija);
				setTitle(getString(R.string.act_groups));
				result = true;
				break;
			case 1:
				mFragment = addListFragmentToView(ArticleListFragment.class, navigationArray[position], bundleLokacija);
				if (grupa != null) {
					setTitle(grupa);
				} else {
					setTitle(getString(R.string.act_articles));
				}
				result = true;
				break;

			default:
				break;
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back in list mode returns to the groups and consumes the key. Any other case uses the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mFragment.getTag().equals(navigationArray[1])) {
			selectGroupFragment();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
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
	 * Intentionally empty, though onResume still calls it.
	 */
	@Override
	public void onSumChanged() {

	}

	@Override
	public void onGroupSelected(String grupa) {
		// The group is stored first so the list fragment's bundle carries it as "Grupa".
		this.grupa = grupa;
		selectFragment(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_TAGS:
				// A cancelled filter dialog leaves both filter lists unchanged.
				if (resultCode == RESULT_OK) {
					tagFilter = data.getParcelableArrayListExtra("TAG_LIST");
					storageFilter = data.getParcelableArrayListExtra("STATUS_LIST");
					tagsSelected(tagFilter, storageFilter);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The parameters say what changed, while this.search holds the text. If there is no text, no
	 * selected filter and no group, it resets to the groups. Otherwise it opens the list or
	 * informs the open list. Example: typing "ab" over the groups builds the list with SearchText
	 * "ab". Typing "abc" then calls onSearchTextChanged("abc"). Deleting all text with no group
	 * returns to the groups.
	 */
	private void searchOrTagChanged(boolean search, boolean tags) {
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

		if (tagFilter != null) {
			for (TagFilter f : tagFilter) {
				if (f.selected) {
					hasTags = true;
					break;
				}
			}
		}

		if (StringUtil.isNullOrEmpty(this.search) && !hasTags && !hasStorage && StringUtil.isNullOrEmpty(this.grupa)) {
			selectGroupFragment();
		} else {
			// Switching to the list needs no notification, since selectFragment puts the current
			// text and filters into the new fragment's bundle.
			if (mFragment == null) {
				selectFragment(1);
			} else if (mFragment.getTag().equals(navigationArray[0])) {
				selectFragment(1);
			} else if (search) {
				final ArticleListFragment lf = (ArticleListFragment) this.mFragment;
				lf.onSearchTextChanged(this.search);
			} else if (tags) {
				final ArticleListFragment lf = (ArticleListFragment) this.mFragment;
				lf.onTagsChanged(tagFilter, storageFilter);
			}
		}
	}

	/**
	 * Lets the fragments read the activity's current search, group and filters in the same form
	 * selectFragment passes them.
	 */
	@Override
	public Bundle getArticleData() {
		Bundle bundle = new Bundle();
		bundle.putString("CjenikId", this.cjenikId);
		bundle.putInt("mode", 1);
		bundle.putString("SearchText", this.search);
		if (this.grupa != null) {
			bundle.putString("Grupa", this.grupa);
		}
		bundle.putInt("Status", 4);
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
	 * Only keys present in args are copied. A present "SearchText" empties the search box instead
	 * of applying its value. The guard stays set throughout so these changes start no search.
	 */
	@Override
	public void setArticleData(Bundle args) {
		changing = true;
		if (args.containsKey("SearchText")) {

			clearSearch();
		}

		if (args.containsKey("Grupa")) {
			this.grupa = args.getString("Grupa");
		}

		if (args.containsKey("tagFilter")) {
			this.tagFilter = args.getParcelableArrayList("tagFilter");
		}

		if (args.containsKey("storageFilter")) {
			this.storageFilter = args.getParcelableArrayList("storageFilter");
		}

		setSelectedTags();
		changing = false;
	}

	@Override
	public void clearSearch(boolean switchMode) {
		this.changing = switchMode;
		clearSearch();
		this.changing = false;
	}

	@Override
	public void noGroupsFound() {
		invalidateOptionsMenu();
	}

	/**
	 * Always true when storage is configured. Otherwise true only if the "PROIZVODTAG" tag set has
	 * at least one entry.
	 */
	private boolean hasTagsOrStorage() {
		boolean result = true;
		if (!ConfigHelper.hasStorage()) {
			Tagovi tagovi = Application.getDbHandler().getTagovi("PROIZVODTAG");
			if (tagovi == null || tagovi.tagoviList == null || tagovi.tagoviList.length <= 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Opens the filter screen in mode 1 with the current lists. The user's choice comes back in
	 * onActivityResult as "TAG_LIST" and "STATUS_LIST".
	 */
	private void showTagDialog() {
		Intent i = new Intent(this, ClientsFilterActivity.class);
		i.putExtra("MODE", 1);
		i.putExtra("STATUS_LIST", getStorageFilter());
		i.putExtra("TAG_LIST", getTagFilter());
		startActivityForResult(i, REQUEST_TAGS);
	}

	private ArrayList<TagFilter> getTagFilter() {
		return TagHelper.getTagFilter("PROIZVODTAG", tagFilter);
	}

	/**
	 * Returns null without storage, the existing list if there is one, and otherwise a new
	 * one-entry list holding the "in_storage" option.
	 */
	private ArrayList<SimpleFilter> getStorageFilter() {
		ArrayList<SimpleFilter> result;
		if (!ConfigHelper.hasStorage()) {
			result = null;
		} else {
			if (storageFilter != null) {
				result = storageFilter;
			} else {
				result = new ArrayList<SimpleFilter>();
				SimpleFilter f = new SimpleFilter();
				f.naziv = getString(R.string.storage_in_storage);
				f.id = "in_storage";
				result.add(f);
			}
		}
		return result;
	}

	private boolean hasSelectedTags() {
		if (tagFilter != null && tagFilter.size() > 0) {
			for (TagFilter tag : tagFilter) {
				if (tag.selected) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasSelectedStorage() {
		if (storageFilter != null && storageFilter.size() > 0) {
			for (SimpleFilter tag : storageFilter) {
				if (tag.selected) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds the chip row from scratch. When any entry is selected, it adds a label for every
	 * entry in both lists. Otherwise it hides the row.
	 */
	private void setSelectedTags() {
		FlowLayout fl = (FlowLayout) findViewById(R.id.tags);
		fl.removeAllViews();

		if (hasSelectedTags() || hasSelectedStorage()) {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.VISIBLE);
			if (tagFilter != null && tagFilter.size() > 0) {
				if (this.tagFilter != null && this.tagFilter.size() > 0) {
					for (TagFilter s : this.tagFilter) {
						fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, this));
					}
				}
			}

			if (this.storageFilter != null && this.storageFilter.size() > 0) {
				if (this.storageFilter != null && this.storageFilter.size() > 0) {
					for (SimpleFilter s : this.storageFilter) {
						fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, this));
					}
				}
			}
		} else {
			ViewHelper.setVisibility(this, R.id.layoutTags, View.GONE);
		}
	}

	/**
	 * Stores the returned lists, redraws the chips, then routes the change as a tag change.
	 */
	private void tagsSelected(ArrayList<TagFilter> tagList, ArrayList<SimpleFilter> statusList) {
		this.tagFilter = tagList;
		this.storageFilter = statusList;
		setSelectedTags();
		searchOrTagChanged(false, true);
	}

	/**
	 * Replaces the filters with empty lists rather than null. searchOrTagChanged then returns to
	 * the groups if there is no text or group, or pushes the empty filters to the open list.
	 */
	private final View.OnClickListener mClearTagsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewHelper.setVisibility(NavigationPortfolioListActivity.this, R.id.layoutTags, View.GONE);
			FlowLayout fl = (FlowLayout) findViewById(R.id.tags);
			fl.removeAllViews();
			tagFilter = new ArrayList<TagFilter>();
			storageFilter = new ArrayList<SimpleFilter>();

			searchOrTagChanged(false, true);
		}
	};

	/**
	 * Assumes the action bar's custom view is the SearchView set in onCreateOptionsMenu. The guard
	 * makes onQueryTextChange ignore the resulting change.
	 */
	private void clearSearch() {
		this.changing = true;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			SearchView searchView = (SearchView) getActionBar().getCustomView();
			searchView.setQuery(null, false);
		}
		this.changing = false;
	}
}
