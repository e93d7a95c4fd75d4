/*
 * Shows the article groups of one price list (cjenikId) and document, read through the database
 * helper, and passes the tapped group's id to the host activity through OnGroupSelectedListener.
 * onCreate takes the ids and mode from the arguments, or from saved state when the fragment is
 * recreated. onActivityCreated loads the rows, attaches the adapter and restores the scroll
 * position, and each onResume after the first reloads the same list in place. Portfolio mode
 * blanks the document id, so every query runs with an empty document id. When a load leaves no
 * rows, the listener's noGroupsFound is called.
 */
package com.brabetix.android.ui.order;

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

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.extended.ArtiklGrupaListView;
import com.brabetix.android.helpers.ViewHelper;

import java.util.ArrayList;

public class ArticleGroupFragment extends ListFragment {

    OnGroupSelectedListener mListener;
    ArrayList<ArtiklGrupaListView > data;
    ArticleGroupAdapter adapter;

    String cjenikId;
    String dokumentId;
    /**
     * Stays false until the first onResume, so the resume that follows onActivityCreated does not
     * query again for data that was just loaded.
     */
    private boolean created = false;
    /**
     * First visible row, restored from saved state so the list reopens at the same scroll
     * position.
     */
    int itemSelected = 0;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_PORTFOLIO = MODE_NORMAL + 1;
    private int mode = MODE_NORMAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle b = getArguments();
            if (b != null) {
                cjenikId = b.getString("CjenikId");
                dokumentId = b.getString("DokumentId");
                mode = b.getInt("mode", MODE_NORMAL);
            }
        } else {
            cjenikId = savedInstanceState.getString("CjenikId");
            dokumentId = savedInstanceState.getString("DokumentId");
            // Falls back to 0 when onSaveInstanceState could not store a position.
            itemSelected = savedInstanceState.getInt("itemSelected");
            // A missing key yields 0, which is MODE_NORMAL.
            mode = savedInstanceState.getInt("mode");
        }

        if (mode == MODE_PORTFOLIO) {
            // Later reloads in loadData pass dokumentId, so blanking it here keeps them consistent
            // with the empty id used on the first portfolio load.
            dokumentId = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.article_list, container, false);

        ViewHelper.setVisibility(rootView, R.id.layoutTitle, View.VISIBLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset on each activity creation so the next onResume is treated as the first one and
        // skips a second load.
        created = false;

        loadData();

        setListAdapter(adapter);
        // The adapter must be set first, because the position indexes rows that only exist once
        // the adapter is attached.
        getListView().setSelectionFromTop(itemSelected, 0);

        // Hides keyboard when user is scrolling and keyboard showed
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles taps.
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("CjenikId", cjenikId);
        outState.putString("DokumentId", dokumentId);
        outState.putInt("mode", mode);

        try {
            // If the list view cannot be reached the exception is swallowed and the key is left
            // out, so the restore reads 0.
            outState.putInt("itemSelected", getListView().getFirstVisiblePosition());
        } catch (Exception e) {

        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (created) {
            loadData();
        }

        created = true;
    }

    /**
     * The first call builds data and the adapter over the same list; later calls refill that list
     * object and notify the adapter, so the adapter attached in onActivityCreated keeps working.
     * With a null cjenikId nothing is loaded and data stays null.
     */
    private void loadData() {
        SpDbHelper dbHandler = Application.getDbHandler();
        if (cjenikId != null) {
            if (data == null) {
                if (mode == MODE_PORTFOLIO) {
                    data = dbHandler.getArtiklGrupaListView(cjenikId, "");
                    adapter = new ArticleGroupAdapter(getActivity(), R.layout.article_group_row, data, 1);
                } else {
                    data = dbHandler.getArtiklGrupaListView(cjenikId, dokumentId);

                    adapter = new ArticleGroupAdapter(getActivity(), R.layout.article_group_row, data);
                }
            } else {
                data.clear();
                data.addAll(dbHandler.getArtiklGrupaListView(cjenikId, dokumentId));
                adapter.notifyDataSetChanged();
            }
        }

        // Covers both a null cjenikId, where data was never built, and a query that returned no
        // rows.
        if (data == null || data.size() <= 0) {
            mListener.noGroupsFound();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException.
            mListener = (OnGroupSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes data directly, which works because the adapter was built over this
        // same list.
        mListener.onGroupSelected(data.get(position).id);
        super.onListItemClick(l, v, position, id);
    }

    public interface OnGroupSelectedListener {
        public void onGroupSelected(String groupId);
        public void noGroupsFound();
    }
}
