/*
 * Provides a list row that pairs a check box with a read-only TextView label, inflated from
 * simple_cleckbox_content. It follows the same pattern as the edit-text variant, but looks
 * children up by R.id.checkBox and R.id.text. setItemId stores the id in mId and as the check box
 * tag.
 */
package com.brabetix.android.helpers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;

public class CheckBoxView extends RelativeLayout {

    private String mId;

    public CheckBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.simple_cleckbox_content, this);
    }

    public CheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.simple_cleckbox_content, this);
    }

    public CheckBoxView(Context context) {
        super(context);
        inflate(context, R.layout.simple_cleckbox_content, this);
        // Only the code-only constructor sizes itself: full parent width and the list_item_height
        // dimension as height. The XML constructors leave sizing to layout attributes.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.list_item_height));
        setLayoutParams(lp);
    }

    public void setItemId(String itemId) {
        mId = itemId;
        ((CheckBox) findViewById(R.id.checkBox)).setTag(itemId);
    }

    /**
     * Overwrites the id tag set by setItemId; mId is unaffected.
     */
    public void setCheckboxTag(Object tag) {
        ((CheckBox) findViewById(R.id.checkBox)).setTag(tag);
    }

    public String getItemId() {
        return mId;
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.text)).setText(text);
    }

    public void setChecked(boolean value) {
        ((CheckBox) findViewById(R.id.checkBox)).setChecked(value);
    }

    public boolean getChecked() {
        return ((CheckBox) findViewById(R.id.checkBox)).isChecked();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        ((CheckBox) findViewById(R.id.checkBox)).setOnCheckedChangeListener(listener);
    }
}
