/*
 * Search box with a clear button and an optional barcode scan button that reports text changes to
 * an OnQueryTextListener. A TextWatcher forwards edits to onTextChanged only while mSubmitQuery is
 * true. setQuery uses that flag to set text with or without notifying. updateCloseButton runs
 * after changes to swap the clear and scan buttons.
 */
package com.brabetix.android.ui.util.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.brabetix.android.R;
import com.brabetix.android.core.util.StringUtil;

/**
 * Custom SearchView
 */


public class SearchView extends RelativeLayout {

    private final boolean hasScanFunctionality;
    private final Activity currentActivity;
    // Input
    private final EditText mSearchBox;
    private final ImageButton mClearButton, scanButton;
    /**
     * Starts false, so text typed before the first setQuery call reaches neither the listener nor
     * mSearchText. setQuery always leaves it true.
     */
    private boolean mSubmitQuery;
    /**
     * Last text sent to the listener, kept as a String for the duplicate check in onTextChanged.
     */
    private CharSequence mOldSearchText;
    private CharSequence mSearchText;

    /**
     * Passes null attributes. With no (Context, AttributeSet) constructor, this view can only be
     * built in code, not inflated from XML.
     */
    public SearchView(Context context, Activity activity, boolean scanFunctionality) {
        this(context, null, activity, scanFunctionality);
    }

    public SearchView(Context context, AttributeSet attrs, Activity activity, boolean scanFunctionality) {
        super(context, attrs);
        this.hasScanFunctionality = scanFunctionality;
        this.currentActivity = activity;
        // Init inputs
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_view, this, true);

        mSearchBox = (EditText) findViewById(R.id.search_text);

        mClearButton = (ImageButton) findViewById(R.id.buttonClear);
        scanButton = (ImageButton) findViewById(R.id.btn_barcode_scan);

        TextWatcher mSearchTextChanged = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mSubmitQuery) {
                    SearchView.this.onTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mSearchBox.addTextChangedListener(mSearchTextChanged);

        OnClickListener onCloseClicked = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing with submit true notifies the listener with an empty query if the last
                // text differed. It then refocuses the box and asks for the soft keyboard.
                setQuery("", true);
                mSearchBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);

            }
        };

        mClearButton.setOnClickListener(onCloseClicked);


        if (scanFunctionality) {
            OnClickListener onScanClicked = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts the ZXing scanner from the given activity; the result arrives in that
                    // activity's onActivityResult, not in this view.
                    IntentIntegrator integrator = new IntentIntegrator(currentActivity);
                    integrator.initiateScan();

                }
            };

            scanButton.setOnClickListener(onScanClicked);
        } else {
            scanButton.setVisibility(GONE);
        }


        updateCloseButton();
    }

    private void onTextChanged(CharSequence newText) {

        mSearchText = mSearchBox.getText();
        updateCloseButton();
        // Skips the callback when the text equals the last one sent, for example when a selected
        // "a" is retyped as "a".
        if (mOnQueryChangeListener != null && !TextUtils.equals(newText, mOldSearchText)) {
            mOnQueryChangeListener.onQueryTextChange(newText.toString());
        }
        mOldSearchText = newText.toString();

    }

    private void updateCloseButton() {
        boolean hasText = !StringUtil.isNullOrEmpty(mSearchBox.getText().toString());
        // With scanning enabled, the clear and scan buttons take turns: text shows clear and hides
        // scan, and empty text does the reverse. Without scanning only clear toggles, since the
        // constructor already hid scan.
        if (hasScanFunctionality) {

            if (hasText) {
                mClearButton.setVisibility(VISIBLE);
                scanButton.setVisibility(View.GONE);
            } else {
                mClearButton.setVisibility(View.GONE);
                scanButton.setVisibility(VISIBLE);
            }
        } else if (hasText) {
            mClearButton.setVisibility(VISIBLE);
        } else {
            mClearButton.setVisibility(GONE);
        }
    }

    private OnQueryTextListener mOnQueryChangeListener;

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);

        boolean onQueryTextSubmit(String query);
    }

    public void setQueryHint(CharSequence hint) {
        mSearchBox.setHint(hint);
    }

    public void setQuery(CharSequence query, boolean submit) {

        // The watcher runs inside setText, so setting the flag first decides whether this change
        // is reported. It is then reset to true so later typing is always reported.
        mSubmitQuery = submit;

        mSearchBox.setText(query);
        mSearchText = query;

        if (query != null) {
            // Puts the cursor at the end of the new text.
            mSearchBox.setSelection(mSearchBox.length());
        }

        mSubmitQuery = true;
        updateCloseButton();
    }

    public CharSequence getQuery() {
        return mSearchText;
    }


}
