/*
 * Button that falls back to bundled Lato fonts when no typeface is given. A null typeface becomes
 * Lato regular, or Lato bold when the style is exactly BOLD. A non-null typeface from the caller
 * is kept unchanged.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.brabetix.android.common.Typefaces;

public class ButtonLato extends Button {

    public ButtonLato(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonLato(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonLato(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf) {

        tf = (tf == null) ? Typefaces.get(getContext(), "fonts/lato_regular.ttf") : tf;

        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (tf == null) {
            // ITALIC and BOLD_ITALIC are not BOLD, so they get the regular file; the style is
            // still passed to super.
            if (style == Typeface.BOLD) {
                tf = Typefaces.get(getContext(), "fonts/lato_bold.ttf");
            } else {
                tf = Typefaces.get(getContext(), "fonts/lato_regular.ttf");
            }
        }

        super.setTypeface(tf, style);
    }
}
