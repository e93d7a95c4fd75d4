/*
 * TextView with Lato light as its base face. A null typeface in the one-argument setTypeface
 * becomes Lato light. The styled overload picks Lato bold for BOLD and Lato light otherwise, and
 * falls back to the caller's typeface only if that lookup returns null.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brabetix.android.common.Typefaces;

public class TextViewLatoLight extends TextView {

    public TextViewLatoLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewLatoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        attrs.getStyleAttribute();
    }

    public TextViewLatoLight(Context context) {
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
        // ITALIC and BOLD_ITALIC are not BOLD, so they get the light file.
        if (style == Typeface.BOLD) {
            custom = Typefaces.get(getContext(), "fonts/lato_bold.ttf");
        } else {
            custom = Typefaces.get(getContext(), "fonts/lato_light.ttf");
        }

        super.setTypeface(custom != null ? custom : tf, style);
    }
}
