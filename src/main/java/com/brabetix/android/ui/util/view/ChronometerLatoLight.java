/*
 * Chronometer variant with Lato light as its base face. A null in the one-argument setTypeface
 * becomes Lato light. The styled overload picks Lato bold for BOLD and Lato light for every other
 * style.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.brabetix.android.common.Typefaces;

public class ChronometerLatoLight extends Chronometer {

    public ChronometerLatoLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChronometerLatoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        attrs.getStyleAttribute();
    }

    public ChronometerLatoLight(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf) {

        if (tf == null) {
            super.setTypeface(Typefaces.get(getContext(), "fonts/lato_light.ttf"));
        } else {
            super.setTypeface(tf);
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface custom;
        if (style == Typeface.BOLD) {
            custom = Typefaces.get(getContext(), "fonts/lato_bold.ttf");
        } else {
            custom = Typefaces.get(getContext(), "fonts/lato_light.ttf");
        }

        // The caller's typeface is used only when Typefaces.get returns null for the chosen file,
        // so a non-null argument is otherwise replaced.
        super.setTypeface(custom != null ? custom : tf, style);
    }
}
