/*
 * EditText that forces Lato fonts. Both setTypeface overloads look up a Lato file first and fall
 * back to the caller's typeface only when that lookup returns null.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brabetix.android.common.Typefaces;

public class EditTextLato extends EditText {

    public EditTextLato(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextLato(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextLato(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf) {

        // Unlike the text view variants, a non-null tf is replaced here too, so Lato regular wins
        // over any typeface passed in.
        Typeface custom = Typefaces.get(getContext(), "fonts/lato_regular.ttf");

        super.setTypeface(custom != null ? custom : tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface custom;
        if (style == Typeface.BOLD) {
            custom = Typefaces.get(getContext(), "fonts/lato_bold.ttf");
        } else {
            custom = Typefaces.get(getContext(), "fonts/lato_regular.ttf");
        }

        super.setTypeface(custom != null ? custom : tf, style);
    }
}
