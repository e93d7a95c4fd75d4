/*
 * Provides a reusable row with a check box beside an editable text field, built from
 * edittext_checkbox_content. Each accessor looks up its child by the R.check.checkBox or
 * R.check.text id on every call instead of caching views. setItemId keeps the id in mId and also
 * stores it as the check box tag. A checked-change listener can therefore read the id from the
 * CompoundButton it receives.
 */
package com.brabetix.android.helpers.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;

public class CheckBoxEditTextView extends RelativeLayout {

    private String mId;

    public CheckBoxEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Passing this as the root attaches the inflated children directly to this layout. The
        // other two constructors do the same.
        inflate(context, R.layout.edittext_checkbox_content, this);
    }

    public CheckBoxEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.edittext_checkbox_content, this);
    }

    public CheckBoxEditTextView(Context context) {
        super(context);
        inflate(context, R.layout.edittext_checkbox_content, this);
    }

    public void setItemId(String itemId) {
        mId = itemId;
        ((CheckBox) findViewById(R.check.checkBox)).setTag(itemId);
    }

    /**
     * Replaces the tag that setItemId stored, while getItemId still returns mId.
     */
    public void setCheckboxTag(Object tag) {
        ((CheckBox) findViewById(R.check.checkBox)).setTag(tag);
    }

    public String getItemId() {
        return mId;
    }

    public void setText(String text) {
        ((EditText) findViewById(R.check.text)).setText(text);
    }

    public void setChecked(boolean value) {
        ((CheckBox) findViewById(R.check.checkBox)).setChecked(value);
    }

    public boolean getChecked() {
        return ((CheckBox) findViewById(R.check.checkBox)).isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        ((CheckBox) findViewById(R.check.checkBox)).setOnCheckedChangeListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // The watcher is attached through ViewHelper using this view and the R.check.text id, not
        // directly on the EditText.
        ViewHelper.addTextWatcher(this, R.check.text, watcher);
    }

    /**
     * Gives callers the EditText itself for anything the wrappers above do not cover.
     */
    public EditText getEditText() {
        return (EditText) findViewById(R.check.text);
    }
}
