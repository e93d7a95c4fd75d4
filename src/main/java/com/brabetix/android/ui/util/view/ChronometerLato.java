/*
 * Chronometer whose fonts come from bundled Lato files. The one-argument setTypeface swaps in Lato
 * regular only for null. The styled overload always prefers the Lato file matching the style and
 * uses the caller's typeface only when that lookup returns null.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.brabetix.android.common.Typefaces;

public class ChronometerLato extends Chronometer {

    public ChronometerLato(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChronometerLato(Context context, AttributeSet attrs) {
        super(context, attrs);
        attrs.getStyleAttribute();
    }

    public ChronometerLato(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf) {

        if (tf == null) {
            super.setTypeface(Typefaces.get(getContext(), "fonts/lato_regular.ttf"));
        } else {
            super.setTypeface(tf);
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface custom;
        // Only exactly BOLD picks the bold file; ITALIC or BOLD_ITALIC get the regular one.
        if (style == Typeface.BOLD) {
            custom = Typefaces.get(getContext(), "fonts/lato_bold.ttf");
        } else {
            custom = Typefaces.get(getContext(), "fonts/lato_regular.ttf");
        }

        super.setTypeface(custom != null ? custom : tf, style);
    }
}
