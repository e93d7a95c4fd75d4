/*
 * Shows a dialog of checkboxes for up to three filter lists (status or storage entries, tag names
 * and plan entries), lets the user tick or clear them, and hands back only the ticked entries.
 * newInstance packs the mode and the lists into the fragment arguments. onCreate reads them back,
 * preferring the saved state so ticks survive recreation, and onCreateView builds one checkbox
 * section per non-empty list. Each section's checked-change listener writes the new state into the
 * matching entry's selected flag and raises the changed flag. returnSelectedData checks that flag
 * before pruning the lists and calling the listener that onAttach took from the activity or the
 * target fragment.
 */
package com.brabetix.android.ui.tag;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.entity.SimpleFilter;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.view.CheckBoxView;
import com.brabetix.android.interfaces.ITagsSelectedListener;
import com.brabetix.android.ui.util.TitleHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class TagSelectionDialogFragment extends DialogFragment {
    /**
     * The mode decides how statusList is shown: 1 renders it as a storage section and hides the
     * plan section, while 0 renders it as a status section together with the plans.
     */
    public static final int MODE_ARTIKLI = 1;
    private static final int MODE_LOKACIJA = 0;
    private static final String TagSelectionMode = "MODE";
    private static final String TagListTag = "TAG_LIST";
    private static final String StatusListTag = "STATUS_LIST";
    private static final String PlanObilaskaListTag = "PLAN_OBILASKA_LIST";
    private ITagsSelectedListener mListener;
    /**
     * Starts as 0 and is replaced in onCreate from the arguments; getInt yields 0 when the key is
     * absent, so a missing mode also selects the location layout.
     */
    private int mMode = MODE_LOKACIJA;
    /**
     * Set by any checkbox change or by clearTags, and kept across recreation; while it is false,
     * pressing the set button dismisses the dialog without filtering the lists or calling the
     * listener.
     */
    private boolean changed = false;
    private ArrayList<TagFilter> tagList;
    private ArrayList<SimpleFilter> statusList;
    private ArrayList<SimpleFilter> planObilaskaList;
    /**
     * Tag checkboxes are matched by name: the checkbox's getTag() is compared with each
     * TagFilter.naziv, and every entry with an equal name gets the new checked state, so duplicate
     * names toggle together.
     */
    private final CompoundButton.OnCheckedChangeListener mTabListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changed = true;
            if (tagList != null) {
                for (TagFilter filter : tagList) {
                    if (filter.naziv.equals(buttonView.getTag())) {
                        filter.selected = isChecked;
                    }
                }
            }
        }
    };
    /**
     * Status and storage checkboxes share this listener and are matched by id, comparing getTag()
     * with SimpleFilter.id through equals.
     */
    private final CompoundButton.OnCheckedChangeListener mStatusListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changed = true;
            if (statusList != null) {
                for (SimpleFilter filter : statusList) {
                    if (filter.id.equals(buttonView.getTag())) {
                        filter.selected = isChecked;
                    }
                }
            }
        }
    };
    /**
     * Plan checkboxes are matched by id the same way as status entries, but against
     * planObilaskaList.
     */
    private final CompoundButton.OnCheckedChangeListener mPlanObilaskaListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changed = true;
            if (planObilaskaList != null) {
                for (SimpleFilter filter : planObilaskaList) {
                    if (filter.id.equals(buttonView.getTag())) {
                        filter.selected = isChecked;
                    }
                }
            }
        }
    };

    /**
     * Null lists are left out of the bundle, so getParcelableArrayList returns null for them in
     * onCreate, and that null is what makes both the matching section and its filtering skip.
     */
    public static TagSelectionDialogFragment newInstance(int tagSelectionMode, ArrayList<TagFilter> tagFilter, ArrayList<SimpleFilter> statusFilter, ArrayList<SimpleFilter> planObilaskaFilter) {
        TagSelectionDialogFragment dialog = new TagSelectionDialogFragment();
        Bundle b = new Bundle();
        b.putInt(TagSelectionMode, tagSelectionMode);

        if (statusFilter != null) {
            b.putParcelableArrayList(StatusListTag, statusFilter);
        }
        if (tagFilter != null) {
            b.putParcelableArrayList(TagListTag, tagFilter);
        }
        if (planObilaskaFilter != null) {
            b.putParcelableArrayList(PlanObilaskaListTag, planObilaskaFilter);
        }

        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.status_and_tags, container, false);

        getDialog().setTitle(R.string.clients_filter_selection);

        // The status layout is filled by one of two builders depending on the mode; plans appear
        // only in mode 0, while tags appear in either mode.
        if (mMode == MODE_LOKACIJA && statusList != null) {
            addStatus((LinearLayout) v.findViewById(R.id.layoutStatusi));
        }
        if (mMode == MODE_ARTIKLI && statusList != null) {
            addStorage((LinearLayout) v.findViewById(R.id.layoutStatusi));
        }
        if (mMode == MODE_LOKACIJA && planObilaskaList != null) {
            addPlanObilaska((LinearLayout) v.findViewById(R.id.layoutPlanovi));
        }
        if (tagList != null) {
            addTags((LinearLayout) v.findViewById(R.id.layoutTagovi));
        }

        Button buttonSetTags = (Button) v.findViewById(R.id.buttonSetTags);
        buttonSetTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnSelectedData();
            }
        });

        Button buttonClearTags = (Button) v.findViewById(R.id.buttonClearTags);
        buttonClearTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearTags();
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is always read from the arguments, because it is not written to the saved
        // state.
        mMode = getArguments().getInt(TagSelectionMode);

        // On first creation the lists come from the arguments; after recreation the saved copies
        // are used instead, because they carry the user's ticks and the changed flag written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            statusList = getArguments().getParcelableArrayList(StatusListTag);
            tagList = getArguments().getParcelableArrayList(TagListTag);
            planObilaskaList = getArguments().getParcelableArrayList(PlanObilaskaListTag);
        } else {
            statusList = savedInstanceState.getParcelableArrayList(StatusListTag);
            tagList = savedInstanceState.getParcelableArrayList(TagListTag);
            planObilaskaList = savedInstanceState.getParcelableArrayList(PlanObilaskaListTag);
            changed = savedInstanceState.getBoolean("changed");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is tried first, and the target fragment is tried only when the
        // activity does not implement ITagsSelectedListener; if neither implements it, attaching
        // fails with a ClassCastException.
        try {
            mListener = (ITagsSelectedListener) activity;
        } catch (ClassCastException e) {

            if (getTargetFragment() == null) {
                throw new ClassCastException(activity.toString()
                        + " must implement ITagsSelectedListener");
            } else {
                try {
                    mListener = (ITagsSelectedListener) getTargetFragment();
                } catch (Exception ex) {
                    throw new ClassCastException(getTargetFragment().toString()
                            + " must implement ITagsSelectedListener");
                }
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared here, which is why returnSelectedData checks it for null before
        // calling it.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(StatusListTag, statusList);
        outState.putParcelableArrayList(TagListTag, tagList);
        outState.putParcelableArrayList(PlanObilaskaListTag, planObilaskaList);
        outState.putBoolean("changed", changed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a titled section with one checkbox per tag, keyed by the tag name; an empty or null
     * list leaves the layout untouched, so its visibility stays as the layout file sets it.
     */
    private void addTags(LinearLayout layout) {
        if (tagList != null && tagList.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            layout.addView(TitleHelper.getTitle(getActivity(), getString(R.string.tag_tags), layout, R.color.turqouise));
            for (TagFilter filter : tagList) {
                CheckBoxView cb = new CheckBoxView(getActivity());
                cb.setText(filter.naziv);
                cb.setItemId(filter.naziv);
                cb.setChecked(filter.selected);
                // setChecked runs before the listener is attached, so restoring the initial state
                // does not set changed.
                cb.setOnCheckedChangeListener(mTabListener);
                layout.addView(cb);
            }
        }
    }

    private void addStatus(LinearLayout layout) {
        if (statusList != null && statusList.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            layout.addView(TitleHelper.getTitle(getActivity(), getString(R.string.tag_status), layout, R.color.turqouise));
            for (SimpleFilter filter : statusList) {
                CheckBoxView cb = new CheckBoxView(getActivity());
                cb.setText(filter.naziv);
                cb.setItemId(filter.id);
                cb.setChecked(filter.selected);
                cb.setOnCheckedChangeListener(mStatusListener);
                layout.addView(cb);
            }
        }
    }

    /**
     * Works like addStatus but uses the storage title; it is used for statusList in mode 1 and
     * shares mStatusListener.
     */
    private void addStorage(LinearLayout layout) {
        if (statusList != null && statusList.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            layout.addView(TitleHelper.getTitle(getActivity(), getString(R.string.storage_title), layout, R.color.turqouise));
            for (SimpleFilter filter : statusList) {
                CheckBoxView cb = new CheckBoxView(getActivity());
                cb.setText(filter.naziv);
                cb.setItemId(filter.id);
                cb.setChecked(filter.selected);
                cb.setOnCheckedChangeListener(mStatusListener);
                layout.addView(cb);
            }
        }
    }

    private void addPlanObilaska(LinearLayout layout) {
        if (planObilaskaList != null && planObilaskaList.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            layout.addView(TitleHelper.getTitle(getActivity(), getString(R.string.tag_route_plans), layout, R.color.turqouise));
            for (SimpleFilter i : planObilaskaList) {
                CheckBoxView cb = new CheckBoxView(getActivity());
                cb.setText(i.naziv);
                cb.setItemId(i.id);
                cb.setChecked(i.selected);
                cb.setOnCheckedChangeListener(mPlanObilaskaListener);
                layout.addView(cb);
            }
        }
    }

    /**
     * Prunes each list in place to the entries still selected, then passes all three lists, some
     * possibly null, to the listener. Example: tags A (selected) and B (not selected) become [A].
     * A list that has no visible section, such as the plans in mode 1, keeps only the entries
     * whose flag was already set when it arrived.
     */
    private void returnSelectedData() {
        if (changed) {
            if (statusList != null) {
                // An Iterator is used so that entries can be removed during the pass without a
                // ConcurrentModificationException.
                for (Iterator<SimpleFilter> iter = statusList.iterator(); iter.hasNext(); ) {
                    SimpleFilter sf = iter.next();
                    if (sf.selected == false) {
                        iter.remove();
                    }
                }
            }
            if (tagList != null) {
                for (Iterator<TagFilter> iter = tagList.iterator(); iter.hasNext(); ) {
                    TagFilter tf = iter.next();
                    if (tf.selected == false) {
                        iter.remove();
                    }
                }
            }
            if (planObilaskaList != null) {
                for (Iterator<SimpleFilter> iter = planObilaskaList.iterator(); iter.hasNext(); ) {
                    SimpleFilter sf = iter.next();
                    if (sf.selected == false) {
                        iter.remove();
                    }
                }
            }
            if (mListener != null) {
                mListener.tagsSelected(tagList, statusList, planObilaskaList);
            }
        }
        // The dialog is dismissed whether or not anything changed.
        dismiss();
    }

    /**
     * Resets every selected flag and rebuilds the sections from scratch instead of unchecking each
     * box. The new boxes are set unchecked before their listeners are attached, so no listener
     * runs. changed is set so that the set button later reports the now empty selection.
     */
    private void clearTags() {
        changed = true;
        // Without a view, only changed is set and the flags stay as they are.
        if (getView() != null) {
            LinearLayout layoutStatusi = (LinearLayout) getView().findViewById(R.id.layoutStatusi);
            // All child views, titles included, must be removed, because the add methods append a
            // fresh title and fresh checkboxes.
            layoutStatusi.removeAllViews();
            LinearLayout layoutTagovi = (LinearLayout) getView().findViewById(R.id.layoutTagovi);
            layoutTagovi.removeAllViews();
            LinearLayout layoutPlanovi = (LinearLayout) getView().findViewById(R.id.layoutPlanovi);
            layoutPlanovi.removeAllViews();
            if (statusList != null) {
                for (SimpleFilter filter : statusList) {
                    filter.selected = false;
                }
            }
            if (tagList != null) {
                for (TagFilter filter : tagList) {
                    filter.selected = false;
                }
            }
            if (planObilaskaList != null) {
                for (SimpleFilter filter : planObilaskaList) {
                    filter.selected = false;
                }
            }

            if (mMode == MODE_LOKACIJA && statusList != null) {
                addStatus((LinearLayout) getView().findViewById(R.id.layoutStatusi));
            }
            if (mMode == MODE_ARTIKLI && statusList != null) {
                addStorage((LinearLayout) getView().findViewById(R.id.layoutStatusi));
            }
            if (tagList != null) {
                addTags((LinearLayout) getView().findViewById(R.id.layoutTagovi));
            }

            if (mMode == MODE_LOKACIJA && planObilaskaList != null) {
                addPlanObilaska((LinearLayout) getView().findViewById(R.id.layoutPlanovi));
            }
        }
    }
}
