/*
 * Lists the form templates available to the current rep and lets the user edit one or start a new
 * one. Each time the fragment resumes, the templates are reloaded from the local database into a
 * FormEditorAdapter. A tap on a row or on the floating button hands off to PersonalHelper's server
 * check with EDIT_FORM or NEW_FORM. Scrolling hides or shows the button depending on direction.
 */
package com.brabetix.android.ui.form;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;
import com.brabetix.android.ui.personal.PersonalHelper;

import java.util.ArrayList;

public class FormEditorFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {

    private ListView lvForms;
    private ArrayList<AnketaTransakcijaListView> forms;
    private FloatingActionButton fabNewForm;
    private int mPreviousVisibleItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with the activity's inflater instead of the one passed in.
        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
        View view = inflater2.inflate(R.layout.form_editor_fragment, container, false);
        setHasOptionsMenu(true);
        lvForms = (ListView) view.findViewById(R.id.lv_form_editor);
        fabNewForm = (FloatingActionButton) view.findViewById(R.id.fab_new_form);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvForms.setOnItemClickListener(this);
        lvForms.setOnScrollListener(this);
        fabNewForm.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SpDbHelper dbHandler = Application.getDbHandler();
        // Reloading on every resume makes the list reflect changes made while the user was on
        // another screen. The forms field must hold this same list, because onItemClick indexes it
        // by row position.
        forms = dbHandler.getAnketaTemplateForPersonal();

        FormEditorAdapter adapter = new FormEditorAdapter(getActivity(), forms);
        lvForms.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Editing an existing form needs a network connection; without one, only a short toast is
        // shown.
        if (CommonFunctions.isNetworkAvailable(getActivity())) {
            String formRowId = forms.get(position).id;
            // The tapped template's id goes along with EDIT_FORM so the check knows which form to
            // open.
            new PersonalHelper.CheckTheServerUrlForImpersonification(getActivity(), PersonalHelper.ImpersonificationType.EDIT_FORM, formRowId, "").execute();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // A new form has no id yet, so null is passed; unlike editing, there is no connection
        // check before this call.
        new PersonalHelper.CheckTheServerUrlForImpersonification(getActivity(), PersonalHelper.ImpersonificationType.NEW_FORM, null, "").execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // mPreviousVisibleItem starts at 0. Moving from first visible row 3 to 5 hides the button,
        // going back to 3 shows it, and an unchanged row leaves it as it is.
        if (firstVisibleItem > mPreviousVisibleItem) {
            // Scroll down
            fabNewForm.hide(true);
        } else if (firstVisibleItem < mPreviousVisibleItem) {
            // Scroll up
            fabNewForm.show(true);
        }
        // The position is saved on every callback so the next comparison measures only the latest
        // movement.
        mPreviousVisibleItem = firstVisibleItem;
    }
}
