/*
 * Lists the article groups of one internal order and price list, loaded from the database by
 * cjenikId and internaNarudbaId, plus a line counting the order's items. The host activity must
 * implement OnGroupSelectedListener. A tapped row reports its group id through onGroupSelected,
 * and an empty result is reported through noGroupsFound. Data is loaded in onActivityCreated and
 * reloaded on each later onResume, reusing the same list and adapter. The first visible row is
 * saved and restored across recreation.
 */
package com.brabetix.android.ui.storage;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;

import java.util.ArrayList;

public class InternalOrderGroupFragment extends ListFragment {

	private String internaNarudbaId;
	private String cjenikId;

	private ArrayList<ArtiklGrupaListView> data;
	private InternalOrderGroupAdapter adapter;
	private OnGroupSelectedListener mListener;
	private boolean created = false;
	private View v;
	private TextView tv;
	private int itemSelected = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read only on a first creation; after recreation the saved ids and scroll
		// position are used instead.
		if (savedInstanceState == null) {
			Bundle b = getArguments();
			if (b != null) {
				internaNarudbaId = b.getString("DokumentId");
				cjenikId = b.getString("CjenikId");
			}
		} else {
			internaNarudbaId = savedInstanceState.getString("DokumentId");
			itemSelected = savedInstanceState.getInt("itemSelected");
			cjenikId = savedInstanceState.getString("CjenikId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.article_list, container, false);
		tv = v.findViewById(R.id.textViewInfo);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset so the onResume that directly follows creation skips a second load.
		created = false;
		loadData();
		setListAdapter(adapter);
		// Scrolls back to the saved first visible row, or to 0 on a first creation.
		getListView().setSelectionFromTop(itemSelected, 0);
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning false leaves the touch to the list, so scrolling and clicks still work
				// after the keyboard is hidden.
				return false;
			}
		});
		updateDocumentSum();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("DokumentId", internaNarudbaId);
		outState.putString("CjenikId", cjenikId);
		// getListView throws when the content view does not exist; the position is then not saved
		// and restores as 0.
		try {
			outState.putInt("itemSelected", getListView().getFirstVisiblePosition());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only on resumes after the first, so item counts reflect changes made while
		// another screen was on top.
		if (created) {
			loadData();
			updateDocumentSum();
		}
		created = true;

	}

	@SuppressWarnings("unchecked")
	private void loadData() {
		SpDbHelper dbHandler = Application.getDbHandler();
		// Without a cjenikId nothing is loaded, data stays null, and noGroupsFound is reported.
		if (cjenikId != null) {
			if (data == null) {
				data = dbHandler.getArtiklInternaGrupaListView(cjenikId, internaNarudbaId);
				adapter = new InternalOrderGroupAdapter(getActivity(), data);
			} else {
				// Later loads refill the existing list in place, so the adapter and list position
				// are kept.
				data.clear();
				data.addAll(dbHandler.getArtiklInternaGrupaListView(cjenikId, internaNarudbaId));
				adapter.notifyDataSetChanged();
			}
		}
		if (data == null || data.size() <= 0) {
			mListener.noGroupsFound();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails with ClassCastException when the host does not implement the listener, since
			// both callbacks are required.
			mListener = (OnGroupSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Passes the group's id, not its naziv, to the activity.
		mListener.onGroupSelected(data.get(position).id);
		super.onListItemClick(l, v, position, id);
	}

	public interface OnGroupSelectedListener {
		void onGroupSelected(String id);

		void noGroupsFound();
	}

	// Show the number of items in the document
	private void updateDocumentSum() {
		// Example: one item shows "1 " plus article_item, three show "3 " plus article_items, and
		// a missing or empty order shows "0 " plus article_items.
		SpDbHelper dbHandler = Application.getDbHandler();
		InternaNarudzba narudba = InternaNarudzba.get(dbHandler, internaNarudbaId);
		String note;
		if (narudba != null && (narudba.stavke != null && tv != null && narudba.stavke.size() > 0)) {
			note = String.valueOf(narudba.stavke.size()) + " ";
			note = note + (narudba.stavke.size() == 1 ? getString(R.string.article_item) : getString(R.string.article_items));
			tv.setText(note);
		} else if (tv != null) {
			note = "0 ";
			note = note + getString(R.string.article_items);
			tv.setText(note);
		}
	}
}
