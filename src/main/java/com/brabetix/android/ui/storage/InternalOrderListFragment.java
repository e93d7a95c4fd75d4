/*
 * Shows the articles of one internal order and lets the user build up the order's lines. On
 * activity creation and on each later resume, settings come from the host through
 * ArticleDataListener, the order is loaded or created, and the list is filled either from the
 * order's own lines or from a database query. The adapter calls articleAdded to raise quantities
 * in memory, and saveStavka writes the order on pause and on a group change. A long press in
 * status 1 starts multi-select, and a confirmation dialog reaches deleteItems through its target
 * fragment.
 */
package com.brabetix.android.ui.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.interfaces.IDokumentStavkeChangedListener;

import java.util.ArrayList;
import java.util.Iterator;

public class InternalOrderListFragment extends ListFragment implements InternalOrderArticleAdapter.ArticleListClickListener {

	/**
	 * Host activity if it implements ArticleDataListener, otherwise null; it supplies the filter
	 * bundle and receives group changes.
	 */
	private ArticleDataListener mListener;
	/**
	 * Host activity if it implements IDokumentStavkeChangedListener; it is told which article
	 * codes deleteItems removed.
	 */
	private IDokumentStavkeChangedListener mListenerRemoveStavka;
	private String grupa;
	private String dokumentId;

	private View v;
	/**
	 * The list shown by the adapter; loadData clears and refills this same object instead of
	 * replacing it.
	 */
	private ArrayList<ArtiklListView> data;
	private InternalOrderArticleAdapter adapter;
	/**
	 * Stays false until the first onResume after onActivityCreated, so that resume skips the
	 * reload just done there.
	 */
	private boolean created = false;
	/**
	 * Status 0 and 4 list articles from the database, and other values list the order's lines;
	 * only 1 enables long-press selection, and only 0 and 1 save on pause.
	 */
	private int status = 0;
	private String searchText = null;
	private boolean multipleSelection = false;
	private ArrayList<TagFilter> tagFilter;
	private ArrayList<SimpleFilter> storageFilter;
	/**
	 * Current order, loaded by dokumentId or built by createNewNarudzba.
	 */
	private InternaNarudzba narudzba;

	private String cjenikId;
	private LinearLayout ll;
	private TextView tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.article_list, container, false);
		ll = (LinearLayout)v.findViewById(R.id.layoutInfo);
		tv = (TextView)v.findViewById(R.id.textViewInfo);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here so the onResume that follows does not load the same data a second time.
		created = false;
		getBundleData();
		getListView().setEmptyView(v.findViewById(android.R.id.empty));
		loadData();

		// Only search text and the storage filter set the initial flag; setAdapterSubtitles also
		// weighs tags on later reloads.
		if (StringUtil.isNullOrEmpty(searchText) && (storageFilter == null || storageFilter.size() <= 0)) {
			adapter = new InternalOrderArticleAdapter(getActivity(), data, status, this, false);
		} else {
			adapter = new InternalOrderArticleAdapter(getActivity(), data, status, this, true);
		}
		setListAdapter(adapter);

		// Restore last scroll position.
		if (savedInstanceState != null && savedInstanceState.containsKey("itemSelected")) {
			getListView().setSelectionFromTop(savedInstanceState.getInt("itemSelected"), 0);
		}

		// Any touch on the list hides the soft keyboard; returning false lets the list still
		// scroll and take clicks.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(InternalOrderListFragment.this.v.getWindowToken(), 0);
				return false;
			}
		});

		if (status == 1) {
			getListView().setOnItemLongClickListener(articleLongClick);
		}

		updateDocumentSum();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast can fail on its own; a listener the host lacks stays null and the calls that
		// use it are skipped.
		try {
			mListener = (InternalOrderListFragment.ArticleDataListener) activity;
		} catch (ClassCastException e) {
			mListener = null;
		}

		try {
			mListenerRemoveStavka = (IDokumentStavkeChangedListener) activity;
		} catch (ClassCastException e) {
			mListenerRemoveStavka = null;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("Grupa", grupa);
		outState.putString("DokumentId", dokumentId);
		outState.putInt("Status", status);
		outState.putString("SearchText", searchText);
		outState.putString("CjenikId", cjenikId);
		// getListView can throw when the list view is not available; the scroll position is then
		// just not saved.
		try {
			outState.putInt("itemSelected", getListView().getFirstVisiblePosition());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveStavka();
	}

	// Reloads the data on every resume except the first one after creation
	@Override
	public void onResume() {
		super.onResume();
		// Resumes after the first one re-read the host bundle, since filters or the order may have
		// changed elsewhere.
		if (created) {
			getBundleData();
			loadData();
			setAdapterSubtitles();
			adapter.notifyDataSetChanged();
			updateDocumentSum();
		}
		created = true;
	}

	/**
	 * A missing Grupa becomes an empty string and a missing Status keeps the old value, while
	 * other absent keys become null; with no listener or no bundle nothing changes.
	 */
	private void getBundleData() {
		if (mListener != null) {
			Bundle b = mListener.getArticleData();
			if (b != null) {
				searchText = b.getString("SearchText");
				if (b.containsKey("Grupa")) {
					grupa = b.getString("Grupa");
				} else {
					grupa = "";
				}
				dokumentId = b.getString("DokumentId");
				if (b.containsKey("Status")) {
					status = b.getInt("Status", 0);
				}
				tagFilter = b.getParcelableArrayList("tagFilter");
				storageFilter = b.getParcelableArrayList("storageFilter");
				cjenikId = b.getString("CjenikId");
			}
		}
	}

	private void loadData() {
		// If no stored order has this id, a new one is built and saved at once.
		narudzba = InternaNarudzba.get(Application.getDbHandler(), dokumentId);
		if (narudzba == null) {
			createNewNarudzba();
		}

		// Tag names are joined with ", ", so tags A and B give "A, B"; with no tags the value
		// stays null.
		String tagovi = null;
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

		// Only the selected flag of the first storage filter entry counts.
		boolean onlyStorage = false;
		if (storageFilter != null && storageFilter.size() > 0) {
			SimpleFilter sf = storageFilter.get(0);
			if (sf.selected) {
				onlyStorage = true;
			}
		}

		SpDbHelper dbHandler = Application.getDbHandler();
		if (data == null) {
			data = new ArrayList<ArtiklListView>();
		} else {
			data.clear();
		}
		// In status 0 or 4 the database is queried only when a group, search text or storage flag
		// is set; otherwise the list stays empty.
		if (status != 0 && status != 4) {
			ArrayList<ArtiklListView> articles = internaNarudbaStavkaToArtiklListView(narudzba.stavke);
			data.addAll(articles);
		} else {
			if (!StringUtil.isNullOrEmpty(grupa) || !StringUtil.isNullOrEmpty(searchText) || onlyStorage) {
				data.addAll(dbHandler.getArtiklInternaListView(cjenikId, grupa, dokumentId, searchText, tagovi, onlyStorage));
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the article screen for the tapped row in status 0, 1 or 4 unless selecting;
		// position indexes data directly.
		if ((status == 0 || status == 1 || status == 4) && !multipleSelection) {
			Intent i = new Intent(getActivity(), InternalOrderArticleActivity.class);
			Bundle b = new Bundle();
			b.putString("cjenikSifra", data.get(position).id);
			b.putString("DokumentId", dokumentId);
			b.putString("CjenikId", cjenikId);
			b.putInt("status", status);
			i.putExtras(b);

			try {
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// During multi-select the tapped row view goes to the adapter instead of opening anything.
		if (multipleSelection) {
			adapter.updateHolder(v);
		}

		super.onListItemClick(l, v, position, id);
	}

	private void saveStavka() {
		// Only status 0 or 1 persists; an order with no lines is deleted, so an empty order from
		// createNewNarudzba does not remain.
		if (narudzba != null && (status == 0 || status == 1)) {
			SpDbHelper dbHandler = Application.getDbHandler();
			if (narudzba.stavke != null && narudzba.stavke.size() > 0) {
				narudzba.save(dbHandler);
			} else {
				narudzba.delete(dbHandler);
			}
		}
	}

	/**
	 * Finds a line by article code and adds one to its quantity, or appends a new line with its
	 * quantity raised once; the result carries only the new quantity, cut to int. Changes stay in
	 * memory until saveStavka.
	 */
	@Override
	public ArtiklListView articleAdded(ArtiklListView item) {
		if (narudzba == null) {
			createNewNarudzba();
		}
		ArtiklListView promjena = new ArtiklListView();
		// When the order had no lines before this add, the options menu is rebuilt so the host can
		// reflect that it now has one.
		boolean firstStavka = true;
		if (narudzba.stavke != null && narudzba.stavke.size() > 0) {
			firstStavka = false;
		}

		boolean exists = false;
		if (narudzba.stavke != null) {
			for (InternaNarudzbaStavka ds : narudzba.stavke) {
				if (ds.sifra.equals(item.id)) {
					exists = true;
					ds.kolicina++;
					promjena.kolicina = (int) ds.kolicina;
					break;
				}
			}
		}

		if (!exists) {
			InternaNarudzbaStavka ds = new InternaNarudzbaStavka();
			ds.sifra = item.id;
			ds.naziv = item.naziv;
			ds.internaNarudzbaId = narudzba.id;
			ds.kolicina++;
			narudzba.stavke.add(ds);
			promjena.kolicina = (int) ds.kolicina;
		}
		updateDocumentSum();
		if (firstStavka) {
			getActivity().invalidateOptionsMenu();
		}
		return promjena;
	}

	/**
	 * Called by the host when tag or storage filters change; reloads the list and resets the
	 * search flag.
	 */
	public void onTagsChanged(ArrayList<TagFilter> tagList, ArrayList<SimpleFilter> storageList) {
		tagFilter = tagList;
		storageFilter = storageList;
		loadData();
		setAdapterSubtitles();
		adapter.notifyDataSetChanged();
	}

	private void setAdapterSubtitles() {
		// Search mode is on when any of search text, tags or storage filters is non-empty.
		if (StringUtil.isNullOrEmpty(searchText) && (tagFilter == null || tagFilter.isEmpty()) && (storageFilter == null || storageFilter.isEmpty())) {
			adapter.setSearch(false);
		} else {
			adapter.setSearch(true);
		}
	}

	/**
	 * Status 4 hides the info bar; otherwise it shows the line count with the singular string only
	 * for exactly one, so 3 lines give "3 " plus article_items.
	 */
	private void updateDocumentSum() {
		if (status == 4) {
			ll.setVisibility(View.GONE);
		} else if (tv != null) {
			int proizvoda = 0;
			if (narudzba != null && narudzba.stavke != null) {
				proizvoda = narudzba.stavke.size();
			}
			String note = String.valueOf(proizvoda) + " ";
			note += proizvoda == 1 ? getString(R.string.article_item) : getString(R.string.article_items);
			tv.setText(note);
		}
	}

	@Override
	public void ShowAllGroupClicked(String grupa) {
		this.grupa = grupa;
		searchText = "";
		Bundle b = new Bundle();
		b.putString("Grupa", grupa);
		b.putString("SearchText", "");
		if (mListener != null) {
			mListener.setArticleData(b);
			mListener.clearSearch();
		}
		saveStavka();
		loadData();
		adapter.setSearch(false);
		adapter.notifyDataSetChanged();
		updateDocumentSum();
	}

	/**
	 * Action mode for multi-select: item 1 selects all, item 2 clears and ends the mode, item 5
	 * asks before deleting.
	 */
	private final class ActionModeMultipleSelection implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.article_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.article_select_none).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 5, Menu.NONE, R.string.article_select_delete_items).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == 1) {
				adapter.selectAll();
				adapter.notifyDataSetChanged();
			} else if (item.getItemId() == 2) {
				multipleSelection = false;
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
				mode.finish();
			} else if (item.getItemId() == 5) {
				showDialog();
			}
			return true;
		}

		/**
		 * Runs however the mode ends, including after item 2, so selection state is reset here in
		 * one place.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			multipleSelection = false;
			adapter.clearSelection();
			adapter.multipleSelect(multipleSelection);
			adapter.notifyDataSetChanged();
		}
	}

	private void showDialog() {
		// The target fragment lets the dialog call deleteItems on this fragment after
		// confirmation.
		DialogFragment newFragment = MyDialogFragment.newInstance();
		newFragment.setTargetFragment(this, 0);
		newFragment.show(getFragmentManager(), "dialog");
	}

	public static class MyDialogFragment extends DialogFragment {

		static public final int TYPE_DELETE_ITEMS = 2;
		/**
		 * Set only by newInstance, which always uses TYPE_DELETE_ITEMS.
		 */
		int mType;

		static MyDialogFragment newInstance() {
			MyDialogFragment d = new MyDialogFragment();
			d.mType = TYPE_DELETE_ITEMS;
			return d;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			if (mType == TYPE_DELETE_ITEMS) {
				alert.setTitle(R.string.article_delete_dialog_title);
				alert.setMessage(R.string.article_delete_items_dialog_message);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Casts the target back to this fragment to delete the selected rows before
					// dismissing.
					public void onClick(DialogInterface dialog, int whichButton) {
						((InternalOrderListFragment) getTargetFragment()).deleteItems();
						getDialog().dismiss();
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getDialog().dismiss();
					}
				});
			}

			return alert.create();
		}
	}

	/**
	 * Drops the selected codes from the shown list and from the order lines, deleting each removed
	 * line in the database, then saves the order, refreshes the count and tells the host.
	 */
	private void deleteItems() {
		ArrayList<String> sifre = adapter.getSelectedSifre();
		Iterator<ArtiklListView> it = data.iterator();
		while (it.hasNext()) {
			ArtiklListView alv = it.next();
			if (sifre.contains(alv.id)) {
				it.remove();
			}
		}

		SpDbHelper dbHandler = Application.getDbHandler();
		Iterator<InternaNarudzbaStavka> it1 = narudzba.stavke.iterator();
		while (it1.hasNext()) {
			InternaNarudzbaStavka ds = it1.next();
			if (sifre.contains(ds.sifra)) {
				ds.delete(dbHandler);
				it1.remove();
			}
		}

		narudzba.save(dbHandler);

		adapter.dataSizeChanged();
		adapter.notifyDataSetChanged();
		updateDocumentSum();
		if (mListenerRemoveStavka != null) {
			mListenerRemoveStavka.removedStavka(sifre);
		}
	}

	/**
	 * A long press in status 1 enters multi-select with the pressed row selected; it always
	 * returns true, so no normal click follows.
	 */
	private final AdapterView.OnItemLongClickListener articleLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (status == 1 && !multipleSelection) {
				multipleSelection = true;
				adapter.multipleSelect(multipleSelection);
				adapter.selectOne(position);
				adapter.notifyDataSetChanged();
				getActivity().startActionMode(new ActionModeMultipleSelection());
			}

			return true;
		}
	};

	/**
	 * Callback interface for the activity hosting this fragment.
	 */
	public interface ArticleDataListener {
		/**
		 * Bundle read by getBundleData; a null result leaves the current settings unchanged.
		 */
		public Bundle getArticleData();

		public void clearSearch();
		
		/**
		 * Receives the group and cleared search set by ShowAllGroupClicked.
		 */
		public void setArticleData(Bundle b);
	}

	/**
	 * Drops the order from memory so onPause does not save it again; the next loadData reloads or
	 * recreates it.
	 */
	public void dokumentDeleted() {
		narudzba = null;
	}

	/**
	 * Copies code, name and quantity of each line, with the quantity cut to int.
	 */
	private ArrayList<ArtiklListView> internaNarudbaStavkaToArtiklListView(ArrayList<InternaNarudzbaStavka> stavke) {
		ArrayList<ArtiklListView> result = new ArrayList<ArtiklListView>();
		for (InternaNarudzbaStavka s : stavke) {
			ArtiklListView a = new ArtiklListView();
			a.id = s.sifra;
			a.naziv = s.naziv;
			a.kolicina = (int) s.kolicina;
			result.add(a);
		}
		return result;
	}


	/**
	 * Uses the current document and price list ids and saves at once; with prefix "P" and a count
	 * of 500000000 seconds, urBroj becomes "P-500000000".
	 */
	private void createNewNarudzba() {
		narudzba = new InternaNarudzba();
		narudzba.id = dokumentId;
		narudzba.cjenikId = cjenikId;
		CPutnik p = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
		// Seconds elapsed since 2008-12-27 00:00 UTC
		long timestamp = System.currentTimeMillis() / 1000 - 1230336000;
		narudzba.urBroj = p.putnikPrefiks + "-" + String.valueOf(timestamp);
		narudzba.save(Application.getDbHandler());
	}
}
