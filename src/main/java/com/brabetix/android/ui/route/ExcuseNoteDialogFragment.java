/*
 * Dialog for editing a note with an "excused" checkbox; it reports the outcome to its target
 * fragment through ITextInputListener. getInstance stores the title and initial text as arguments,
 * and onCreate takes the target fragment as the listener. OK reports the text and checkbox only
 * when the text differs from the initial one or the checkbox was toggled. The changed flag is
 * saved with the fragment state so that a toggle is still counted after recreation.
 */
package com.brabetix.android.ui.route;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brabetix.android.R;

public class ExcuseNoteDialogFragment extends DialogFragment {
    private ITextInputListener mListener;
    private static final String STATE_TITLE = "title";
    private static final String STATE_MSG = "msg";
    private static final String STATE_CHANGED = "changed";
    private boolean changed = false;

    /**
     * Request code given with setTargetFragment.
     */
    private final static int REQUEST_CODE = 501;

    public static ExcuseNoteDialogFragment getInstance(String title, String msg,
                                                       Fragment targetFragment) {

        ExcuseNoteDialogFragment dialog = new ExcuseNoteDialogFragment();
        Bundle b = new Bundle();
        b.putString(STATE_TITLE, title);
        // A null message leaves the key absent, which the rest of the dialog treats as having no
        // initial text.
        if (msg != null)
            b.putString(STATE_MSG, msg);
        dialog.setArguments(b);

        // Without a target fragment there is no listener, and the buttons only dismiss the dialog.
        if (targetFragment != null)
            dialog.setTargetFragment(targetFragment, REQUEST_CODE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.excuse_note, container, false);

        getDialog().setTitle(getArguments().getString(STATE_TITLE));

        String msg = null;
        if (getArguments().containsKey(STATE_MSG))
            msg = getArguments().getString(STATE_MSG);

        EditText edit = (EditText) v.findViewById(R.id.textNote);
        if (msg != null) {
            edit.setText(msg);
        }

        Button okButton = (Button) v.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExcuseNoteDialogFragment.this.returnInputText();

            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExcuseNoteDialogFragment.this.cancelInput();

            }
        });

        // Any toggle marks the dialog as changed, even one that puts the box back to its first
        // state.
        CheckBox check = (CheckBox) v.findViewById(R.id.checkExcused);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                changed = true;

            }
        });


        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The target fragment must implement ITextInputListener, or this cast throws. A null
        // target gives a null listener.
        mListener = (ITextInputListener) getTargetFragment();
        if (savedInstanceState != null) {
            changed = savedInstanceState.getBoolean(STATE_CHANGED);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_CHANGED, changed);
        super.onSaveInstanceState(outState);
    }

    private void returnInputText() {

        View view = getView();

        if (view != null) {
            CheckBox check = (CheckBox) getView().findViewById(R.id.checkExcused);
            EditText edit = (EditText) getView().findViewById(R.id.textNote);

            // Defaults to an empty string, so any non-empty note counts as a change. With no
            // initial message, an empty note and an untouched box, nothing is reported.
            String msg = "";
            if (getArguments().containsKey(STATE_MSG))
                msg = getArguments().getString(STATE_MSG);

            if (msg != null) {
                if (mListener != null && (!msg.equals(edit.getText().toString()) || changed)) {
                    mListener.textChanged(edit.getText().toString(), check.isChecked());
                }
            }
        }

        // Dismisses even when the view is gone or no callback was made.
        dismiss();

    }

    /**
     * Cancel notifies the listener, if there is one, before dismissing.
     */
    private void cancelInput() {

        if (mListener != null)
            mListener.canceledInput();
        dismiss();
    }

    /**
     * textChanged gets the note text and the checkbox state; canceledInput reports Cancel.
     */
    public interface ITextInputListener {
        void textChanged(String noteText, boolean excused);
        void canceledInput();
    }
}
