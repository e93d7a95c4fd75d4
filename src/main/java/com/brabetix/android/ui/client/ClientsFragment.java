/*
 * Shows a paged, filterable list of customer locations read from the local database, and opens a
 * visit, a map or a new-client form from it. Search typing, filter results, scrolling to the end,
 * resuming and a local sync broadcast all call loadLocationList. That method packs the search text
 * and the three filter lists into a Bundle for ClientsLoader, which queries SpDbHelper off the
 * main thread. onLoadFinished appends the rows to the static data list that backs ClientsAdapter,
 * then updates the empty-state views and the map menu item. Filters and scroll position survive
 * recreation through the saved-state Bundle, and the broadcast receiver is registered in onResume
 * and removed in onPause.
 */
package com.brabetix.android.ui.client;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CStatusKupca;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.services.ServerWriteReadService;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.util.PullToRefreshHelper;
import com.brabetix.android.ui.util.TagHelper;
import com.brabetix.android.ui.util.view.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own scroll, focus, item-click and loader callback, so the list view and
 * LoaderManager call straight into the methods below. Loader id 0 is the only loader it uses.
 */
public class ClientsFragment extends Fragment implements AbsListView.OnScrollListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<LokacijaListView>> {

	/**
	 * Set to 0 whenever the view is created and to 1 on later resumes or after a sync. It is
	 * public and static, so it is one value for the whole process, not one per fragment.
	 */
	public static int REFRESH_SCHEDULE = 0;
	/**
	 * Static, so one list is shared by every instance of this fragment. onActivityCreated replaces
	 * it with a fresh list and hands that same object to the adapter, so rows appended here show
	 * up in the adapter after notifyDataset.
	 */
	private static ArrayList<LokacijaListView> data = null;
	private static final int MENU_SHOW_MAP = 2;
	/**
	 * These three values are the cases in setEmptyMessage, and checkIfEmpty passes them as the
	 * literals 0, 1 and 2.
	 */
	private static final int MSG_NO_DATA = 0;
	private static final int MSG_SEARCH_EMPTY = 1;
	private static final int MSG_PLAN_EMPTY = 2;
	private static final int REQUEST_TAGS = 1;
	private PullToRefreshListView listView;
	/**
	 * 1 means onCreateOptionsMenu adds the map item. onLoadFinished sets it from whether any rows
	 * are loaded and then invalidates the menu.
	 */
	private int MENU_SHOW_MAP_CONDITION = 1;
	private EditText searchView;
	private ImageView clearButton;
	private FlowLayout fl;
	private ClientsAdapter adapter;
	/**
	 * First visible row and number of loaded rows, saved in onPause or onSaveInstanceState and
	 * passed to loadLocationList on resume so the list can be refilled and scrolled back.
	 */
	private int itemSelected = 0;
	private int itemsLoaded = 0;
	/**
	 * Guards against opening a row twice before the visit screen takes over. It is reset in
	 * onResume.
	 */
	private boolean listClicked = false;
	/**
	 * True when statuses, tags or visit plans exist to filter by, not when any filter is actually
	 * selected. It decides whether the tag bar is laid out at all.
	 */
	private boolean hasTagOrStatusOrPlanObilaska = false;
    /**
     * False until the first onResume after view creation, so only later resumes raise
     * REFRESH_SCHEDULE.
     */
    private boolean refreshSchedule = false;
    /**
     * Inserted-character count from the previous text change, compared in onTextChanged to spot
     * deletions.
     */
    private int beforeCountChars = 0;

    private RelativeLayout rlSearchLayout;
	private RelativeLayout rlAddNewClient;
    private FloatingActionButton actionButton;

	private String searchText;
	private ArrayList<SimpleFilter> planObilaskaFilter; //lista filtriranih plan_obilaska datuma
	private ArrayList<SimpleFilter> statusFilter; //lista status_kupac filtera
	private ArrayList<TagFilter> tagFilter; //lista tagova

	/**
	 * Previous and the one before previous first-visible positions. onScroll uses them to hide or
	 * show the add button, and checkIfEmpty shows it when both are 0.
	 */
	private int mPreviousVisibleItem, beforeVisibleItem; // to control show/hide animation of button
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only views are looked up and listeners wired here. The adapter, loader and search
		// listeners are set in onActivityCreated, so anything that touches data must wait until
		// then.
		View v = inflater.inflate(R.layout.clients_fragment, container, false);

		setTitle();
		ImageButton b = (ImageButton) v.findViewById(R.id.clearTags);
		listView = (PullToRefreshListView) v.findViewById(R.id.list);
        ImageView ivFilter = (ImageView) v.findViewById(R.id.ivFilter);
        actionButton = (FloatingActionButton) v.findViewById(R.id.fabNewClient);

        rlSearchLayout = (RelativeLayout) v.findViewById(R.id.rl_searchFilter_bar);
        rlAddNewClient = (RelativeLayout) v.findViewById(R.id.empty);
		
		searchView = (EditText) v.findViewById(R.id.etClientSearch);
		clearButton = (ImageView) v.findViewById(R.id.buttonClear);
		fl = (FlowLayout) v.findViewById(R.id.tags);
		
		b.setOnClickListener(mClearTagsListener);
        ivFilter.setOnClickListener(btnTagsListener);

        // Both values are reset on each view creation, so the first onResume that follows does not
        // mark a refresh.
        REFRESH_SCHEDULE = 0;
        refreshSchedule = false;

		// The empty layout doubles as the add-client target in rlAddNewClient, so tapping it while
		// the list is empty goes to newClientClickListener.
		listView.setEmptyView(v.findViewById(R.id.empty));
        if (getActivity() != null) {
            actionButton.setShowAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bottom));
            actionButton.setHideAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_bottom));
        }

        // The add button only gets a listener when the database defaults allow new clients.
        // Otherwise it is removed from layout entirely, while checkPermission later uses
        // INVISIBLE.
        if(newClientAllowed()){
            actionButton.setOnClickListener(addClientListener);
            actionButton.setVisibility(View.VISIBLE);
        }else{
            actionButton.setVisibility(View.GONE);
        }

        rlAddNewClient.setOnClickListener(newClientClickListener);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Computed before the view exists so that onResume already knows whether to build the tag
		// bar.
		setHasTagOrStatusOrPlanObilaska(); 
		
		// Attaches extra context to the error reporting that onItemClick uses through
		// CommonFunctions.
		CommonFunctions.addSplunkExtras();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Without visit plans the action bar shows a fixed title, while setTitle in onCreateView
		// clears the activity title.
		if (!ConfigHelper.hasVisitPlans()) {
			getActivity().getActionBar().setDisplayShowTitleEnabled(true);
			getActivity().getActionBar().setTitle(R.string.drawer_menu_clients);
		}

		//restore saved values and set corresponding filter layouts & flags
		if (savedInstanceState != null) {
			// Restored values win over the default plan filter below. A rotated fragment keeps
			// whatever filters the user chose, even an emptied list.
			itemSelected = savedInstanceState.getInt("itemSelected");
			itemsLoaded = savedInstanceState.getInt("itemsLoaded");
			searchText = savedInstanceState.getString("searchText");
			statusFilter = savedInstanceState.getParcelableArrayList("statusFilter");
			tagFilter = savedInstanceState.getParcelableArrayList("tagFilter");
			planObilaskaFilter = savedInstanceState.getParcelableArrayList("planObilaskaFilter");
		} else {
			//set plan obilaska filter
			if (ConfigHelper.hasPlanObilaska() && planObilaskaFilter == null) {

                SpDbHelper dbH = Application.getDbHandler();

				//skini danas da uzme plan za danas, period planiranja je DAN
				ArrayList<Integer> list = dbH.getPlanObilaskaDatumi(DateTimeUtil.getDate(null));

				int datum = DateTimeUtil.getDate(null); //normalizirani datum za DAN i MJESEC

				//DAN: datum mora biti danas, MJESEC: datum mora biti u tekućem mjesecu
				for (Integer dat : list) {
					// For DAN the date must equal today exactly. For MJESEC, dividing by 100 drops
					// the last two decimal digits, so two values agreeing in every digit but the
					// last two match. The break keeps only the first match.
					if (("DAN".equalsIgnoreCase(ConfigHelper.getPeriodPlaniranja()) && dat.equals(datum)) || ("MJESEC".equalsIgnoreCase(ConfigHelper.getPeriodPlaniranja()) && dat/100 == datum/100)) {
						
						planObilaskaFilter = new ArrayList<SimpleFilter>();
						SimpleFilter sf = new SimpleFilter();
						// The id holds the raw integer date, which loadLocationList parses back
						// with Integer.parseInt. The name holds the locale-formatted text shown on
						// the chip.
						sf.id = String.valueOf(dat);
						java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
						String formattedDat = dateFormat.format(DateTimeUtil.getDate(dat.intValue()));
						
						sf.naziv = formattedDat;
						planObilaskaFilter.add(sf);
						break; //uzmi prvi i izađi
					}
				}
			}
		}
		
		listView.setOnItemClickListener(this);
		// A new list is created and bound to a new adapter on each activity creation, replacing
		// the static list any earlier instance held.
		data = new ArrayList<LokacijaListView>();
		adapter = new ClientsAdapter(getActivity(), R.layout.client_content, data);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		//listview touch listener, hide the keyboard
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getView() != null) {
					// Any touch on the list hides the soft keyboard opened by the search box.
					// Returning false lets the list still scroll and click normally.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
				return false;
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull only starts a background sync. The list is reloaded later, when the
				// sync's UPDATE broadcast reaches updateAfterSync.
				startSync();
			}
		});
		
		// Set a listener to clear searching
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchView.setText("");
			}
		});
		
		searchView.setOnFocusChangeListener(this);
		
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Stored untrimmed here. loadLocationList trims it before building the query.
				searchText = s.toString();
				if (searchText.length() == 0)
					clearButton.setVisibility(View.INVISIBLE);
				else
					clearButton.setVisibility(View.VISIBLE);
				
				// If the length is different than 0 that means there are previous data
				// Refresh the data and reload
				if (data.size() != 0) {
					data.clear();
					loadLocationList(0, 0, true);
					notifyDataset();
                } // If the length is 0 that means the previous data is empty
                // However the size of before character is larger than the count search character
                // means that he is using backspace so reload the filter
                else if (count == 0 || beforeCountChars > count) {

                    // Clear data before perform any actions
                    data.clear();

                    loadLocationList(0, 0, true);
                    notifyDataset();
                }
    			beforeCountChars = count;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

        // The first resume after onCreateView only arms the flag. Every later resume, such as
        // returning from a visit, sets REFRESH_SCHEDULE to 1.
        if(refreshSchedule){
            REFRESH_SCHEDULE = 1;
        }
        refreshSchedule = true;

		PullToRefreshHelper.updateRefresh(getActivity(), listView);
		
		// Ends a pull-to-refresh spinner left running if the sync service has already stopped.
		if (!ServerWriteReadService.serviceWorking) {
			listView.onRefreshComplete();
        }

		listClicked = false;
		
		// Rows are dropped and reloaded on each resume, so edits made on other screens appear.
		// Passing itemsLoaded asks for as many rows as were on screen before.
		if (data != null && data.size() > 0) {
			data.clear();
        }

		// Reload the data when you go back to this fragment
		loadLocationList(itemSelected, itemsLoaded, false);

		if (adapter != null) {
			notifyDataset();
			// Scrolls back to the row that was first visible when the fragment paused.
			// onLoadFinished repeats this once the rows actually arrive.
			listView.getRefreshableView().setSelectionFromTop(itemSelected, 0);
		}
		
		// Reset the tags if any after resuming
		if (hasTagOrStatusOrPlanObilaska)
			setSelectedTags();
		
		//declaring broadcast manager
		setUpBrodcastReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		//save for kupac_lokacija tab
		itemSelected = listView.getRefreshableView().getFirstVisiblePosition();
		itemsLoaded = data.size();
        ((HomeDrawerActivity) getActivity()).setFragmentSavedState(getTag(), (getFragmentManager().saveFragmentInstanceState(this)));

		//unregister receiver onPause fragment
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The two list-derived values are written inside a try. If listView or data fails there,
		// the search text and filters below are still saved.
		try {
			outState.putInt("itemSelected", listView.getRefreshableView().getFirstVisiblePosition());
			outState.putInt("itemsLoaded", data.size());
		} catch(Exception e) {}
		
		outState.putString("searchText", searchText);
		outState.putParcelableArrayList("planObilaskaFilter", planObilaskaFilter);
		outState.putParcelableArrayList("statusFilter", statusFilter);
		outState.putParcelableArrayList("tagFilter", tagFilter);
		super.onSaveInstanceState(outState);		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// actionButton comes from onCreateView, so the permission check runs only once a view
			// exists.
			if (getActivity() != null && getView() != null) {
                checkPermission();
			}
		}
	}

    private void checkPermission(){
        if(newClientAllowed()){
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(addClientListener);
        }else{
            // Unlike onCreateView, which uses GONE, this keeps the button's space in the layout.
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_TAGS:
			if (resultCode == Activity.RESULT_OK) {
				// The filter screen returns the full selection lists. The availability flag is
				// recomputed, the chips redrawn and the rows cleared. onResume, which the platform
				// runs after this callback, reloads with the new filters.
				tagFilter = data.getParcelableArrayListExtra("TAG_LIST");
				statusFilter = data.getParcelableArrayListExtra("STATUS_LIST");
				planObilaskaFilter = data.getParcelableArrayListExtra("PLAN_OBILASKA_LIST");
				setHasTagOrStatusOrPlanObilaska(); //updates the filter availability flag
				setSelectedTags();

				//sets clientsList to 0
				clearData();
			}
			
			break;
		// 121 is the request code used by both add-client listeners. A successful form opens the
		// visit screen for the first id in its results list, and listClicked blocks row taps
		// meanwhile.
		case 121:
			if (resultCode == Activity.RESULT_OK) {
				listClicked = true;

				Intent i = new Intent(getActivity(), NavigationVisitActivity.class);
				Bundle b = new Bundle();

                ArrayList<String> resultList = data.getExtras().getStringArrayList("results");
                if(resultList != null){
                    // If the form returns no results list, the visit screen is started without a
                    // location id.
                    b.putString("LokacijaId", resultList.get(0));
                }

				i.putExtras(b);
				try {
					startActivity(i);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}	
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Group id and item id are both MENU_SHOW_MAP, which onOptionsItemSelected matches.
		// SHOW_AS_ACTION_ALWAYS keeps it as an icon in the action bar.
		if (MENU_SHOW_MAP_CONDITION == 1) {
			Log.d("ACTIONBAR", "adding add new button");
			MenuItem showMap = menu.add(MENU_SHOW_MAP, MENU_SHOW_MAP, 2, getString(R.string.clients_add));
			showMap.setIcon(R.drawable.ic_icon_show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		switch (item.getItemId()) {
		case MENU_SHOW_MAP:
            ArrayList<String> clients = new ArrayList<String>();
            ArrayList<String> clientNames = new ArrayList<String>();
            ArrayList<String> clientAddresses = new ArrayList<String>();
            ArrayList<String> clientIds = new ArrayList<String>();

            // Only the rows currently loaded are sent, not every client in the database. A row is
            // skipped if either parsed coordinate is exactly 0. The four lists stay index-aligned,
            // so entry i in each describes the same location.
            for (LokacijaListView lokacija : data) {
                String gps = lokacija.gps;

                double latitude = StringUtil.getLatitude(gps);
                double longitude = StringUtil.getLongitude(gps);

                if (latitude != 0 && longitude != 0) {
                    clients.add(gps);
                    clientNames.add(lokacija.nazivKupac);
                    clientAddresses.add(lokacija.adresa);
                    clientIds.add(lokacija.id);
                }
            }

            // Opens the map through an implicit intent action, so the activity that handles it
            // must declare that action.
            Intent intent = new Intent("com.brabetix.android.SHOW_MAP_CLIENTS");
            Bundle bundle = new Bundle();
            bundle.putBoolean("showingOnlyOne", false);

            bundle.putStringArrayList("Clients", clients);
            bundle.putStringArrayList("ClientNames", clientNames);
            bundle.putStringArrayList("ClientAddresses", clientAddresses);
            bundle.putStringArrayList("ClientIds", clientIds);

            intent.putExtras(bundle);

            startActivity(intent);

            b = true;
            break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
	
	/**
	 * Turns the current search and filter state into loader arguments. restartLoader discards a
	 * running query so new criteria take effect. initLoader reuses loader 0 if it still exists,
	 * which works because onLoadFinished destroys it after every result.
	 */
	private void loadLocationList(int selected, int loaded, boolean restartLoader) {
		if (searchText != null)
			searchText = searchText.trim();
		
		String tagovi = null;
		String statusi = null;
		Integer[] datumi = null;
		
		// Tag names are joined with ", ". For tags A and B the argument is "A, B". Statuses below
		// are joined by id in the same way, and a null string means no filter of that kind.
		if (tagFilter != null && tagFilter.size() > 0) {
			StringBuilder out = new StringBuilder();
			for (TagFilter tf : tagFilter) {
				if (out.length() > 0) {
					out.append(", ");
				}
				out.append(tf.naziv);
			}
			tagovi = out.toString();
		}
		
		if (statusFilter != null && statusFilter.size() > 0) {
			StringBuilder out = new StringBuilder();
			for (SimpleFilter sf : statusFilter) {
				if (out.length() > 0) {
					out.append(", ");
				}
				out.append(sf.id);
			}
			statusi = out.toString();
		}

		// Plan ids were built from integers, so parseInt turns them back into the date values the
		// database query expects.
		if (planObilaskaFilter != null && planObilaskaFilter.size() > 0) {
			datumi = new Integer[planObilaskaFilter.size()];
			for (int i = 0; i < planObilaskaFilter.size(); i++) {
				datumi[i] = Integer.parseInt(planObilaskaFilter.get(i).id);
			}
		}
		
		if(data == null)
			data = new ArrayList<LokacijaListView>();
				
		// Display the progress bar while the list is empty
		if (data.size() == 0) {
			ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);
			ViewHelper.setVisibility(getView(), R.id.emptyText, View.GONE); //hide
		}
				
		Bundle args = new Bundle();
		
		if (datumi != null) {
			args.putIntegerArrayList("datumi", new ArrayList<Integer>(Arrays.asList(datumi)));
		}
		
		// Page size. onScroll uses the same 25 as the threshold for asking for more.
		int itemNo = 25;
                
        args.putInt("itemNo", itemNo);
		args.putInt("loaded", loaded);
		args.putInt("selected", selected);
    	// The current row count goes with the query. Paging calls pass loaded as 0, so each
    	// scroll-triggered load is sized by itemNo and this count.
    	args.putInt("size", data.size());
    	args.putString("searchText", searchText);
    	args.putString("statusi", statusi);
    	args.putString("tagovi", tagovi);
        	
		if (restartLoader)
			getLoaderManager().restartLoader(0, args, this);
		else
			getLoaderManager().initLoader(0, args, this);
	}

	/**
	 * Static nested loader, so it holds no reference to the fragment. All of its input is copied
	 * from the Bundle into LoadingParams when it is built.
	 */
	private static class ClientsLoader extends AsyncTaskLoader<ArrayList<LokacijaListView>> {

		final LoadingParams params;
		
        private class LoadingParams {
        	Integer[] datumi;
			int itemNo;
			int loaded;
            int selected;
			String searchText;
			int size;
			String statusi;
			String tagovi;
        }
        
        public ClientsLoader(Context context, Bundle params) {
            super(context);

            this.params = new LoadingParams();
            // datumi stays null unless the Bundle carries a non-empty list. loadInBackground uses
            // that null to choose the query without a plan.
            if (params.containsKey("datumi") && params.getIntegerArrayList("datumi") != null) {
	            ArrayList<Integer> datumi = params.getIntegerArrayList("datumi");
            	if (datumi != null && !datumi.isEmpty()) {
		            this.params.datumi = datumi.toArray(new Integer[datumi.size()]);
		        }
			} 
            this.params.itemNo = params.getInt("itemNo");
            this.params.loaded = params.getInt("loaded");
            this.params.searchText = params.getString("searchText");
            this.params.size = params.getInt("size");
            this.params.statusi = params.getString("statusi");
            this.params.tagovi = params.getString("tagovi");
            this.params.selected = params.getInt("selected");

        };

		@Override
		public ArrayList<LokacijaListView> loadInBackground() {
			ArrayList<LokacijaListView> loadedData = new ArrayList<LokacijaListView>();
			SpDbHelper dbHandler =  Application.getDbHandler();
			
			if (params.datumi != null && params.datumi.length > 0) {
				// The count passed is the larger of itemNo and loaded. A resume with 60 rows
				// loaded before asks for 60, while a first load asks for 25.
				ArrayList<LokacijaListView> planData = dbHandler.getSimpleLokacijaArrayListSaPlanom(params.searchText, (params.itemNo > params.loaded)?params.itemNo:params.loaded , params.size, params.tagovi, params.statusi, params.datumi);
				// If the plan query returns nothing, the same search, tag and status filters are
				// run without the plan dates. The user then sees all matching clients instead of
				// an empty plan.
				if (planData.size() <= 0) {
					loadedData.addAll(dbHandler.getSimpleLokacijaArrayList(params.searchText, (params.itemNo > params.loaded)?params.itemNo:params.loaded , params.size, params.tagovi, params.statusi));
				} else {
					loadedData.addAll(planData);
				}
			} else {
			    loadedData.addAll(dbHandler.getSimpleLokacijaArrayList(params.searchText, (params.itemNo > params.loaded)?params.itemNo:params.loaded, params.size, params.tagovi, params.statusi));
			}
			return loadedData;
		}

        /**
         * Lets onLoadFinished read the row to scroll to back from the loader that produced the
         * result.
         */
        public int getSelectedInt() {
            return (params != null) ? params.selected : 0;
        }

        /**
         * Starts loading as soon as the loader is started.
         */
        @Override protected void onStartLoading() {
            super.onStartLoading();
                // Nothing is cached between starts, so every start, including a restart, runs the
                // query again.
                forceLoad();
        };
	}
	
	/**
	 * Adapter class
	 */
	private static class ClientsAdapter extends ArrayAdapter<LokacijaListView> {
		
		/**
		 * Placeholders replaced in the configured display format. {Newline} splits that format
		 * into the row title before it and the note after it.
		 */
		private static final String TEMPLATE_ADRESA = "{Adresa}";
		private static final String TEMPLATE_ADRESA1 = "{Adresa1}";
		private static final String TEMPLATE_ADRESA2 = "{Adresa2}";
		private static final String TEMPLATE_DATUM_PO = "{DatumPlanObilaska}";
		private static final String TEMPLATE_NAPOMENA = "{Napomena}";
		private static final String TEMPLATE_NAPOMENA_PO = "{NapomenaPlanObilaska}";
		private static final String TEMPLATE_NAPOMENA_PO_PUTNIK = "{NapomenaPlanObilaskaPutnik}";
		private static final String TEMPLATE_NAZIV = "{Naziv}";
		private static final String TEMPLATE_KUPAC_LOKACIJA_NAZIV = "{KupacLokacijaNaziv}";
		private static final String TEMPLATE_KUPAC_NAZIV = "{KupacNaziv}";
		private static final String TEMPLATE_LOKACIJA_NAZIV = "{LokacijaNaziv}";
		private static final String TEMPLATE_NEWLINE = "{Newline}";
		private static final String TEMPLATE_SIFRA = "{Sifra}";
		private static final String TEMPLATE_KUPAC_SIFRA = "{KupacSifra}";
		private static final String TEMPLATE_LOKACIJA_SIFRA = "{LokacijaSifra}";
		
		/**
		 * Read once when the adapter is built. A change in configuration takes effect only when
		 * onActivityCreated creates a new adapter.
		 */
		private final boolean mHasPlanObilaska;
		private final LayoutInflater mInflater;
		
		/**
		 * Set by notifyDataset before every refresh. When true, getView shows the limit note on
		 * row index 99, the hundredth row.
		 */
		private boolean mHasSearch = false;
		
		private final String prikazFormat = ConfigHelper.getKupacLokacijaPrikazFormat();
		/**
		 * Built once in the constructor: the localized note label, upper-cased and bold, put in
		 * front of each note before Html.fromHtml parses it.
		 */
		String prefixNote = "";

		/**
		 * Caches the row's child views on the row's tag, so recycled rows skip findViewById. note
		 * and routeNote share an id but are looked up inside different parent layouts, so they are
		 * distinct views.
		 */
		static class ViewHolder {
			TextView name;
			TextView address;
			RelativeLayout noteLayout;
			RelativeLayout routeLayout;
			TextView note;
			TextView routeNote;
			ImageView ok;
			TextView ratio;
			TextView endNote;
		}
		
		public boolean getmHasSearch() {
			return mHasSearch;
		}

		public void setmHasSearch(boolean mHasSearchOrFilter) {
			this.mHasSearch = mHasSearchOrFilter;
		}

		public ClientsAdapter(Context context, int resource, List<LokacijaListView> objects) {
			super(context, resource, objects);

			mInflater = LayoutInflater.from(context);

			mHasPlanObilaska = ConfigHelper.hasPlanObilaska();

			// Color the Note placeholder to accent
			prefixNote = "<font color=#00a59c>" + "<b>"
					+ context.getString(R.string.clients_note).toUpperCase()
					+ "</b>" + "</font> ";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled row keeps every visibility set on it before, which is why each branch
			// below sets both the shown and the hidden state.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.client_content, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textClientName);
				holder.address = (TextView) convertView.findViewById(R.id.textClientAddress);
				holder.noteLayout = (RelativeLayout) convertView.findViewById(R.id.textNotification);
				holder.routeLayout = (RelativeLayout) convertView.findViewById(R.id.textRoute);
				holder.note = (TextView) holder.noteLayout.findViewById(R.id.textNote);
				holder.routeNote = (TextView) holder.routeLayout.findViewById(R.id.textNote);
				holder.endNote = (TextView) convertView.findViewById(R.id.textViewLimitReached);
				holder.ok = (ImageView) convertView.findViewById(R.id.imageOk);
				holder.ratio = (TextView) convertView.findViewById(R.id.textRatio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// If we search it will show the end note on the 100th item
			if (position == 99 && getmHasSearch())
				holder.endNote.setVisibility(View.VISIBLE);
			else
				holder.endNote.setVisibility(View.GONE);

			// if its last item in the list, show divider to the bottom
			if (position == getCount() - 1)
				ViewHelper.setVisibility(convertView, R.id.endLine, View.VISIBLE);
			else
				ViewHelper.setVisibility(convertView, R.id.endLine, View.GONE);

			LokacijaListView l = getItem(position);

			holder.name.setText(getLokacijaTitle(l));
			holder.address.setText(l.adresa);

			//Hide layout by default
			ViewHelper.setVisibility(convertView, R.id.layoutNotification, View.GONE);

			//Hide children by default
			holder.routeNote.setVisibility(View.GONE);

			// A row has a note only when the format, or the default {Newline}{Napomena}, yields
			// non-empty text after {Newline}. getLokacijaNote is called twice, once for the check
			// and once for the text.
			if (!StringUtil.isNullOrEmpty(getLokacijaNote(l))) {
				holder.note.setText(Html.fromHtml(prefixNote + getLokacijaNote(l)));
				//Show layout
				holder.noteLayout.setVisibility(View.VISIBLE);
				//Show layout main view
				ViewHelper.setVisibility(convertView,
						R.id.layoutNotification, View.VISIBLE);
			} else
				holder.noteLayout.setVisibility(View.GONE);				

			/* plan obilaska */
			if (mHasPlanObilaska && l.zadanoObilazaka != null) {
				int posjeta = (l.posjeta == null)?0:l.posjeta;

                if (posjeta >= l.zadanoObilazaka) {
					holder.ok.setVisibility(View.VISIBLE);
					holder.ratio.setVisibility(View.GONE);
				} else {
					holder.ok.setVisibility(View.GONE);
					holder.ratio.setVisibility(View.VISIBLE);
					holder.ratio.setText((l.posjeta == null?"0":l.posjeta) + "/" + (l.zadanoObilazaka));
				}
			} else if (mHasPlanObilaska && (l.posjeta == null?0:l.posjeta) > 0) {
				holder.ok.setVisibility(View.VISIBLE);
				holder.ratio.setVisibility(View.GONE);
			} else {
				holder.ok.setVisibility(View.GONE);
				holder.ratio.setVisibility(View.GONE);
			}
	
			/* plan obilaska */
			if (mHasPlanObilaska) {
				// The planner's and the sales rep's plan notes are joined with a space. If both
				// are empty the route note is hidden.
				if (StringUtil.isNullOrEmpty(l.napomenaPlanaObilaska) && StringUtil.isNullOrEmpty(l.napomenaPlanaObilaskaPutnik)) {
					holder.routeLayout.setVisibility(View.GONE);
					holder.routeNote.setVisibility(View.GONE);
				} else {
					holder.routeNote.setText(StringUtil.safeString(l.napomenaPlanaObilaska)+ " " +StringUtil.safeString(l.napomenaPlanaObilaskaPutnik));
					holder.routeLayout.setVisibility(View.VISIBLE);
					holder.routeNote.setVisibility(View.VISIBLE);
					//show layout main view
					ViewHelper.setVisibility(convertView,
							R.id.layoutNotification, View.VISIBLE); 
				}
			}
			// hide main view
			if (holder.noteLayout.getVisibility() != View.VISIBLE
					&& holder.routeNote.getVisibility() != View.VISIBLE
					&& holder.endNote.getVisibility() != View.VISIBLE) {
				convertView.findViewById(R.id.layoutNotification).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.layoutNotification).setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

		private String getLokacijaTitle(LokacijaListView lokacija) {
			String s;
			
			// With no format configured, the title is the location name followed by the customer
			// name, joined by one space and trimmed.
			if (StringUtil.isNullOrEmpty(prikazFormat)) {
				s = StringUtil.safeString(StringHelper.concatString(" ", false, lokacija.naziv, lokacija.nazivKupac)).trim();
			} else {
				StringBuilder naziv;
				// Only the text before {Newline} is used for the title. For "{Sifra}
				// {Naziv}{Newline}{Napomena}" the title becomes customer code, a space, then the
				// combined name.
				if (prikazFormat.contains(TEMPLATE_NEWLINE)) {
					naziv = new StringBuilder(prikazFormat.substring(0, prikazFormat.indexOf(TEMPLATE_NEWLINE)));
				} else {
					naziv = new StringBuilder(prikazFormat);
				}
				
				// Placeholders are replaced in this order, and {Sifra} and {KupacSifra} both take
				// the customer code. All three address placeholders take the same adresa value.
				StringHelper.replace(TEMPLATE_NAZIV, StringUtil.safeString(StringHelper.concatString(" ", false, lokacija.naziv, lokacija.nazivKupac)), naziv);
				StringHelper.replace(TEMPLATE_KUPAC_LOKACIJA_NAZIV, StringUtil.safeString(lokacija.naziv), naziv);
				StringHelper.replace(TEMPLATE_KUPAC_NAZIV, StringUtil.safeString(lokacija.nazivKupac), naziv);
				StringHelper.replace(TEMPLATE_LOKACIJA_NAZIV, StringUtil.safeString(lokacija.naziv), naziv);
				StringHelper.replace(TEMPLATE_SIFRA, StringUtil.safeString(lokacija.sifraKupac), naziv);
				StringHelper.replace(TEMPLATE_KUPAC_SIFRA, StringUtil.safeString(lokacija.sifraKupac), naziv);
				StringHelper.replace(TEMPLATE_LOKACIJA_SIFRA, StringUtil.safeString(lokacija.sifra), naziv);
				StringHelper.replace(TEMPLATE_ADRESA, StringUtil.safeString(lokacija.adresa), naziv);
				StringHelper.replace(TEMPLATE_ADRESA1, StringUtil.safeString(lokacija.adresa), naziv);
				StringHelper.replace(TEMPLATE_ADRESA2, StringUtil.safeString(lokacija.adresa), naziv);
				String datum = null;
				// The plan date is formatted with the device's short date format. Without a date
				// the placeholder becomes an empty string.
				if (lokacija.datumPlanaObilaska != null) {
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
					datum = dateFormat.format(DateTimeUtil.getDate(lokacija.datumPlanaObilaska.intValue()));
				}
				StringHelper.replace(TEMPLATE_DATUM_PO, StringUtil.safeString(datum), naziv);
				s = naziv.toString().trim();
			}
			return s;
		}

		private String getLokacijaNote(LokacijaListView lokacija) {
			String s = null;
			
			String prikazFormatRadni = prikazFormat;
			if (StringUtil.isNullOrEmpty(prikazFormatRadni)) {
				// The default format puts nothing before {Newline}, so without configuration the
				// note is simply the location's napomena.
				prikazFormatRadni = TEMPLATE_NEWLINE + TEMPLATE_NAPOMENA;
			}
			
			// The text after {Newline}, trimmed. If the format has no {Newline}, or nothing
			// follows it, the method returns null and the row shows no note.
			String part = prikazFormatRadni.contains(TEMPLATE_NEWLINE) ? prikazFormatRadni.substring(prikazFormatRadni.indexOf(TEMPLATE_NEWLINE) + TEMPLATE_NEWLINE.length(), prikazFormatRadni.length()).trim() : null;
			if (!StringUtil.isNullOrEmpty(part) && prikazFormatRadni.contains(TEMPLATE_NEWLINE)) {							

				// The untrimmed text after {Newline} is used for replacement. Only the final
				// result is trimmed, so an empty napomena leaves no stray spaces.
				StringBuilder napomena = new StringBuilder(prikazFormatRadni.substring(prikazFormatRadni.indexOf(TEMPLATE_NEWLINE) + TEMPLATE_NEWLINE.length(), prikazFormatRadni.length()));
				
				StringHelper.replace(TEMPLATE_NAPOMENA_PO, StringUtil.safeString(lokacija.napomenaPlanaObilaska), napomena);
				StringHelper.replace(TEMPLATE_NAPOMENA_PO_PUTNIK, StringUtil.safeString(lokacija.napomenaPlanaObilaskaPutnik), napomena);
				StringHelper.replace(TEMPLATE_SIFRA, StringUtil.safeString(lokacija.sifraKupac), napomena);
				StringHelper.replace(TEMPLATE_KUPAC_SIFRA, StringUtil.safeString(lokacija.sifraKupac), napomena);
				StringHelper.replace(TEMPLATE_LOKACIJA_SIFRA, StringUtil.safeString(lokacija.sifra), napomena);
				StringHelper.replace(TEMPLATE_NAPOMENA, StringUtil.safeString(lokacija.napomena), napomena);
				StringHelper.replace(TEMPLATE_ADRESA, StringUtil.safeString(lokacija.adresa), napomena);
				StringHelper.replace(TEMPLATE_ADRESA1, StringUtil.safeString(lokacija.adresa), napomena);
				StringHelper.replace(TEMPLATE_ADRESA2, StringUtil.safeString(lokacija.adresa), napomena);
				String datum = null;
				if (lokacija.datumPlanaObilaska != null) {
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
					datum = dateFormat.format(DateTimeUtil.getDate(lokacija.datumPlanaObilaska.intValue()));
				}
				StringHelper.replace(TEMPLATE_DATUM_PO, StringUtil.safeString(datum), napomena);
				s = napomena.toString().trim();
			}
			
			return s;
		}
	}
	
	/**
	 * Listener for on focus changed
	 */
	@Override
	public void onFocusChange(View view, boolean b) {
		// Focusing the search box with no rows hides the empty illustration and manual text so the
		// keyboard has room.
		if (b) {
			if (adapter != null && adapter.getCount() < 1) {
				ViewHelper.setVisibility(getView(), R.id.empty_manual, View.GONE); //hide, the adapter is focused
				ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.GONE); //hide, the adapter is focused
			}
		} else {
			//if there was no filter data
			if (statusFilter != null && statusFilter.size() == 0 && tagFilter != null && tagFilter.size() == 0 && planObilaskaFilter != null && planObilaskaFilter.size() == 0) {
				ViewHelper.setVisibility(getView(), R.id.empty_manual, View.VISIBLE);
				ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.VISIBLE);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last visible row is the last row. For first=20, visible=5, total=25 it is
		// true and a further page is requested.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		
		// Paging only runs unfiltered by search or plan and once at least one full page of 25 is
		// shown. Searches and plan lists are loaded in a single query instead.
		if (loadMore && totalItemCount >= 25 && StringUtil.isNullOrEmpty(searchText) && (planObilaskaFilter == null || planObilaskaFilter.size() <= 0)) {
			loadLocationList(0, 0, true);
			
			if (totalItemCount < data.size()) {
				notifyDataset();
			}
		}

		//hide/show fab button
        //check for users premission if they can enter new clients and if they can show the button
        if(newClientAllowed()){
            if (firstVisibleItem > mPreviousVisibleItem) {
                actionButton.hide(true);
            } else if (firstVisibleItem < mPreviousVisibleItem) {
                actionButton.show(true);
            }
        }

		// beforeVisibleItem keeps the position before last so checkIfEmpty can tell that the list
		// is resting at the top.
		beforeVisibleItem = mPreviousVisibleItem;
		mPreviousVisibleItem = firstVisibleItem;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	//can user enter new partners, or only existing ones, not new ones
	private boolean newClientAllowed(){
		// Reads the stored defaults on every call, so a sync that changes the permission shows up
		// without restarting. Missing defaults mean not allowed.
		CDefaults def = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");
		if (def != null && def.kupacLokacijaAddNew == 1) {
			return true;
		}

		return false;
	}

	private void checkIfEmpty(String search, boolean hasPlan) {
		SpDbHelper dbHandler = Application.getDbHandler();
		// Counts every location in the database, ignoring filters. That tells "nothing matches"
		// apart from "nothing downloaded".
		int i = dbHandler.getLokacijaCount();

		//data is empty for client list
		if(data.size() <= 0){
			//get how much places in database
			if (i > 0) {
				//search string is not empty
				if(!StringUtil.isNullOrEmpty(search)){
					//searched and not found
					setEmptyMessage(1);
				}else{
					//data not searched, but planObilaska, is empty for that date
					if(hasPlan){
						//show that plan is empty
						setEmptyMessage(2);
					}else{
						//no search and no plan obilaska
						setEmptyMessage(0);
						rlSearchLayout.setVisibility(View.VISIBLE);
						rlAddNewClient.setVisibility(View.VISIBLE);
					}
				}
			} else {
                //there is no places in list
				setEmptyMessage(0);
				rlSearchLayout.setVisibility(View.GONE);
				rlAddNewClient.setVisibility(View.VISIBLE);
			}
		}else {
			//list is not empty
			rlSearchLayout.setVisibility(View.VISIBLE);
			rlAddNewClient.setVisibility(View.GONE);

			//Scrolled to top (is scrolling up or scrolling down)
			//apply a precondition in case of swiping on to of the list we wanna show fab button
            if(newClientAllowed()){
                // With rows present, the add button is forced visible only when both remembered
                // positions are 0, meaning the list rests at its top.
                if(beforeVisibleItem >= mPreviousVisibleItem) {
                    if(beforeVisibleItem == 0 && mPreviousVisibleItem == 0) {
                        actionButton.setVisibility(View.VISIBLE);
                    }
                }
            }
		}
	}

	private void setEmptyMessage(int msg_type){
		// Messages are written into the list's empty view, so nothing is set before setEmptyView
		// has run.
		if (listView != null && listView.getRefreshableView().getEmptyView() != null) {
			switch(msg_type){
				case MSG_NO_DATA:
					ViewHelper.setText(listView.getRefreshableView().getEmptyView(), R.id.emptyText, getString(R.string.clients_data_empty));
					break;
				case MSG_SEARCH_EMPTY:
					ViewHelper.setText(listView.getRefreshableView().getEmptyView(), R.id.emptyText, getString(R.string.clients_search_empty));
					break;
				case MSG_PLAN_EMPTY:
					ViewHelper.setText(listView.getRefreshableView().getEmptyView(), R.id.emptyText, getString(R.string.clients_plan_empty));
					break;
			}
		}
	}

	/* ---Shows the search filter dialog*/
	private void showTagDialog () {
		// Each extra carries every available option with the current choices marked. MODE 0 and
		// the three list keys match what onActivityResult reads back.
		Intent i = new Intent(getActivity(), ClientsFilterActivity.class);
		i.putExtra("MODE", 0);
		i.putExtra("STATUS_LIST", getStatusFilter());
		i.putExtra("TAG_LIST", getTagFilter());
		i.putExtra("PLAN_OBILASKA_LIST", getPlanObilaskaFilter());
		startActivityForResult(i, REQUEST_TAGS);	
	}
	
	// Display the tags that are selected from the filter
	private void setSelectedTags() {
		// Chips are rebuilt from scratch each time. Otherwise repeated calls, such as after
		// rotation, would add duplicate chips.
		fl.removeAllViews(); //clear the messy fl on rotate problem
		
		if (!hasTagOrStatusOrPlanObilaska) {
			ViewHelper.setVisibility(getView(), R.id.layoutTags, View.GONE);
		} else {
			ViewHelper.setVisibility(getView(), R.id.layoutTags, View.VISIBLE);
			
			// The bar stays hidden unless at least one filter list has entries, even when
			// filtering is available.
			boolean hasFilters = false;
			if (tagFilter != null && tagFilter.size() > 0)
				hasFilters = true; 
			if (statusFilter != null && statusFilter.size() > 0)
				hasFilters = true; 
			if (planObilaskaFilter != null && planObilaskaFilter.size() > 0)
				hasFilters = true;
			
			//if any filter
			if (hasFilters) {
				ViewHelper.setVisibility(getView(), R.id.layoutTags, View.VISIBLE);
				
				if (statusFilter != null && statusFilter.size() > 0) {				
					for (SimpleFilter s : statusFilter) {
						// Status chips carry the status id, tag chips the tag name, and plan chips
						// the whole SimpleFilter object.
						fl.addView(TagHelper.getNewTagLabel(s.naziv, s.id, getActivity()));
					}
				}
				
				if (tagFilter != null && tagFilter.size() > 0) {				
					for (TagFilter s : tagFilter) {
						fl.addView(TagHelper.getNewTagLabel(s.naziv, s.naziv, getActivity()));
					}
				}
				
				if (planObilaskaFilter != null && planObilaskaFilter.size() > 0) {
					for (SimpleFilter i : planObilaskaFilter) {
						fl.addView(TagHelper.getNewTagLabel(i.naziv, i, getActivity()));
					}
				}
			} else {
				ViewHelper.setVisibility(getView(), R.id.layoutTags, View.GONE);
			}
		}
	}
	
	/**
	 * Creates a statuses list with selected
	 * @return
	 */
	private ArrayList<SimpleFilter> getStatusFilter() {
		// Lists every configured customer status as a filter option, marked selected when its id
		// is in statusFilter. Returns an empty list when none are configured.
		ArrayList<SimpleFilter> result = new ArrayList<SimpleFilter>();
		CStatusKupca[] sk = ConfigHelper.getStatusKupca();
		
		if (sk != null && sk.length > 0) {
			for (int i = 0; i < sk.length; i++) {
				SimpleFilter sf = new SimpleFilter();
				sf.id = sk[i].id;
				sf.naziv = sk[i].naziv;
				
				if (statusFilter != null) {
					for (SimpleFilter s : statusFilter) {
						if (s.id.equals(sf.id)) {
							sf.selected = true;
							break;
						}
					}
				}
				
				result.add(sf);
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a tags list with selected
	 * @return
	 */
	private ArrayList<TagFilter> getTagFilter() {
		// Builds options from the tag list stored under KUPACLOKACIJATAG. Tags are matched to the
		// current selection by name, since TagFilter carries no separate id here.
		ArrayList<TagFilter> result = new ArrayList<TagFilter>();
		
		Tagovi tags = Application.getDbHandler().getTagovi("KUPACLOKACIJATAG");
		if (tags != null && tags.tagoviList != null && tags.tagoviList.length > 0) {
			for (int i = 0; i < tags.tagoviList.length; i++) {
				TagFilter tf = new TagFilter();
				tf.naziv = tags.tagoviList[i];
				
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
	
	/**
	 * Creates a plan obilaska datum list with selected
	 * @return
	 */
	private ArrayList<SimpleFilter> getPlanObilaskaFilter() {
		// Offers every plan date the database returns for today's reference date. Each is
		// formatted for display and matched to the selection by its numeric id string.
		ArrayList<SimpleFilter> result = new ArrayList<SimpleFilter>();

        SpDbHelper dbH = Application.getDbHandler();

		ArrayList<Integer> list = dbH.getPlanObilaskaDatumi(DateTimeUtil.getDate(null));
		
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				SimpleFilter sf = new SimpleFilter();
				sf.id = list.get(i).toString();
				
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
				String formattedDat = dateFormat.format(DateTimeUtil.getDate(list.get(i).intValue()));
				
				sf.naziv = formattedDat;
				
				if (planObilaskaFilter != null) {
					for (SimpleFilter s : planObilaskaFilter) {
						if (s.id.equals(sf.id)) {
							sf.selected = true;
							break;
						}
					}
				}
				
				result.add(sf);
			}
		}
		
		return result;
	}
	
	private boolean hasTags() {
		Tagovi tags = Application.getDbHandler().getTagovi("KUPACLOKACIJATAG");
		return (tags != null && tags.tagoviList != null && tags.tagoviList.length > 0);
	}
	
	private boolean hasStatus() {
		CStatusKupca[] sk = ConfigHelper.getStatusKupca();
		return (sk != null && sk.length > 0);
	}
	
	private void updateAfterSync(Context ctx) {
        // Runs when the UPDATE broadcast arrives. The rows are cleared first so the reload
        // replaces, rather than extends, the old list.
        REFRESH_SCHEDULE = 1;

		clearData();

		// Loading and chip drawing need the fragment's view. Without one, only the cleared adapter
		// and refresh state are updated.
		if (getView() != null) {
			loadLocationList(0, 0, true);
	
			setHasTagOrStatusOrPlanObilaska();
			setSelectedTags();
		}

		notifyDataset();
		// Uses the application context from the broadcast, so it works even if the fragment's
		// activity is gone.
		PullToRefreshHelper.updateRefresh(ctx.getApplicationContext(), listView);
		if (listView != null)
			listView.onRefreshComplete();
	}
	
	/**
	 * Helper method to update boolean by checking all available filters
	 */
	private void setHasTagOrStatusOrPlanObilaska() {
		// Status and tag availability come from configuration and the database, while plans come
		// from a configuration flag. This decides whether the tag bar is shown at all.
		hasTagOrStatusOrPlanObilaska = hasStatus() || hasTags() || ConfigHelper.hasPlanObilaska();
	}
	
	private void setTitle() {
		getActivity().setTitle(null);
	}
	
	private void startSync() {
        ServiceStarter s = new ServiceStarter(getActivity());
        s.startStandardSync();
	}

	/**
	 * Listener for filter button
	 */
	private final View.OnClickListener btnTagsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showTagDialog();
		}
	};
	
	/**
	 * Listener for clear tags button
	 */
	private final View.OnClickListener mClearTagsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewHelper.setVisibility(getView(), R.id.layoutTags, View.GONE); //hide
			fl.removeAllViews();
			// Empty lists, not null, mark filters as cleared on purpose. onFocusChange brings back
			// the empty illustration only in this state.
			statusFilter = new ArrayList<SimpleFilter>();
			tagFilter = new ArrayList<TagFilter>();
			planObilaskaFilter = new ArrayList<SimpleFilter>();
			
			clearData();
			
			loadLocationList(0, 0, true);
		}
	};

	/**
	 * Listener for add client fab button
	 */
	private final View.OnClickListener addClientListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Prefills the new client's name with the current search text, so a search that found
			// nothing can become a new client.
			Intent i = new Intent(getActivity(), NavigationClientFormActivity.class);
			i.putExtra("Title", getString(R.string.clients_add));
			i.putExtra("NewClient", true);
			if (!StringUtil.isNullOrEmpty(searchText)) {
				i.putExtra("Name", searchText);
			}
			try {
				// Request code 121 sends the form's result to the second case in onActivityResult.
				startActivityForResult(i, 121);
			} catch (Exception e) {
				Application.getExceptionHandler().handle(e);
			}
		}
	};

    /**
     * Listener for add client button
     */
    private final View.OnClickListener newClientClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
			// Checks permission again at tap time, because this empty-list area stays clickable
			// even when the add button is hidden.
			if(newClientAllowed()) {
                Intent i = new Intent(getActivity(), NavigationClientFormActivity.class);
                i.putExtra("Title", getString(R.string.clients_add));
				i.putExtra("NewClient", true); 
				if (!StringUtil.isNullOrEmpty(searchText)) {
					i.putExtra("Name", searchText);
				}
				try {
					startActivityForResult(i, 121);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
            }
        }
    };
    
    /**
     * Handle Listview item click
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first tap sets listClicked, and further taps are ignored until onResume clears it.
		if (!listClicked) {
			listClicked = true;
			
			LokacijaListView item = (LokacijaListView) parent
					.getItemAtPosition(position);
			
			// A null item, for example a header position, opens nothing and is reported with the
			// user's name and domain when those are available.
			if (item != null) {
				Intent i = new Intent(getActivity(),NavigationVisitActivity.class);
				Bundle b = new Bundle();
				b.putString("LokacijaId", item.id);
				i.putExtras(b);
				try {
					startActivity(i);
				} catch (Exception e) {
					Application.getExceptionHandler().handle(e);
				}
			} else {
				UserData userData = CommonFunctions.getUserData();
				if (userData != null) {
					CommonFunctions.sendSplunkException(new Exception("Client fragment exception on click. No client found on click. Location is unknown! But, username: " + userData.username + ", domain: " + userData.domain));
				} else {
					CommonFunctions.sendSplunkException(new Exception("Client fragment exception on click. No client found on click. No user data available!"));
				}
			}
		}
	}

	@Override
	public android.content.Loader<ArrayList<LokacijaListView>> onCreateLoader(int id, Bundle args) {
		// Runs when loader 0 is created or restarted. The spinner shows and the empty illustration
		// hides until onLoadFinished decides what to show.
		ViewHelper.setVisibility(getView(), R.id.progress, View.VISIBLE);
		ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.GONE);
		ViewHelper.setVisibility(getView(), R.id.empty_manual, View.GONE);
        return new ClientsLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(android.content.Loader<ArrayList<LokacijaListView>> loader, ArrayList<LokacijaListView> loadedData) {
        int selected = ((ClientsLoader)loader).getSelectedInt();

        ViewHelper.setVisibility(getView(), R.id.progress, View.GONE);
		int oldSize = data.size();
		// Results are appended, not replacing data, so a paging load adds to the rows on screen.
		// Full reloads work because callers clear data before starting.
		data.addAll(loadedData);
		
		//Show map menu item if we have some data
		if (data.size() > 0) {
			MENU_SHOW_MAP_CONDITION = 1;
		} else {
			MENU_SHOW_MAP_CONDITION = 0;
		}
		// Makes onCreateOptionsMenu run again so the map item follows whether any rows exist.
		getActivity().invalidateOptionsMenu();
		
		if (adapter != null) {
			if (data.size() != oldSize) {
				notifyDataset();
			}
		}
		
		//check if there is some selection to be set
        if (selected > 0 && data.size() > selected) {
            listView.getRefreshableView().setSelectionFromTop(selected, 0);
        }

		//no data is loaded at all, show empty icon
		if (data.size() < 1 && StringUtil.isNullOrEmpty(searchText) && (tagFilter == null || tagFilter.size() == 0) && (statusFilter == null || statusFilter.size() == 0) && (planObilaskaFilter == null || planObilaskaFilter.size() == 0)) {
			ViewHelper.setVisibility(getView(), R.id.emptyText, View.VISIBLE); //show No data here
			ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.VISIBLE);
			ViewHelper.setVisibility(getView(), R.id.empty_manual, View.VISIBLE);
		} else if (data.size() < 1) { //when user search it for some text, it may return no data
			ViewHelper.setVisibility(getView(), R.id.iv_client_empty, View.GONE); //hide, the adapter is focused
			ViewHelper.setVisibility(getView(), R.id.empty_manual, View.GONE); //hide, the adapter is focused
			ViewHelper.setVisibility(getView(), R.id.emptyText, View.VISIBLE); //show No data here
		}
		checkIfEmpty(searchText, planObilaskaFilter != null && planObilaskaFilter.size() > 0);
		// Destroying loader 0 after each result lets the next initLoader build a new loader with
		// fresh arguments instead of returning the old one.
		getLoaderManager().destroyLoader(0);
        checkPermission();
	}

	@Override
	public void onLoaderReset(android.content.Loader<ArrayList<LokacijaListView>> loader) {
	}
	
	private void clearData() {
		if (data != null) {
			data.clear();
		}
		
		notifyDataset();
	}
	
	private void notifyDataset() {
		if (adapter != null) {
			// The adapter's search flag is refreshed before every redraw, so the limit note
			// follows the current search text.
			boolean hasSearch = !StringUtil.isNullOrEmpty(searchText);
			adapter.setmHasSearch(hasSearch);
			adapter.notifyDataSetChanged();
		}
	}
	
	/* Local broadcast manager */
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mReceiver;
	
	/* Local receiver */
	private void setUpBrodcastReceivers() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brabetix.android.UPDATE");

        // A new receiver is made on each resume and replaces the one removed in onPause. Only the
        // UPDATE action triggers a reload.
        mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.brabetix.android.UPDATE")) {
					updateAfterSync(context);
				}
			}
        };
        
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}
}
