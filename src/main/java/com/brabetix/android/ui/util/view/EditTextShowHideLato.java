/*
 * Password field with a show/hide label, built by inflating a layout into this LinearLayout. Every
 * constructor runs initViews, which finds the field and label, starts the field masked and
 * attaches the toggle. getEditTextValue reads the current text.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Typefaces;

public class EditTextShowHideLato extends LinearLayout {

    private EditText etShowHide;
    private TextView tvShowHide;

    public EditTextShowHideLato(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public EditTextShowHideLato(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

    }

    public EditTextShowHideLato(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.edit_text_show_hide_layout, this);
        final Typeface latoRegularTypeFace = Typefaces.get(getContext(), "fonts/lato_regular.ttf");
        etShowHide = (EditText) findViewById(R.id.et_show_hide_password);
        tvShowHide = (TextView) findViewById(R.id.tv_show_hide_password);

        // Starts masked; the toggle tests this same variation to decide the current state.
        etShowHide.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etShowHide.setTypeface(latoRegularTypeFace);

        // setInputType can swap the typeface when the variation changes, so each branch applies
        // the Lato face again afterwards.
        tvShowHide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Masking with TYPE_MASK_VARIATION isolates the variation bits. A masked field
                // becomes visible and the label switches to hide; anything else is masked again
                // and regains focus.
                if ((etShowHide.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    etShowHide.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    etShowHide.setTypeface(latoRegularTypeFace);
                    tvShowHide.setText(context.getString(R.string.login_reg_hide));
                } else {
                    tvShowHide.setText(context.getString(R.string.login_reg_show));
                    etShowHide.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etShowHide.setTypeface(latoRegularTypeFace);
                    etShowHide.requestFocus();
                }

                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                etShowHide.setSelection(etShowHide.getText().toString().length());
            }
        });
    }

    public String getEditTextValue() {
        return etShowHide.getText().toString();
    }


}
