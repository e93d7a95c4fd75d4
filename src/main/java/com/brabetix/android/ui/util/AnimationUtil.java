/*
 * Helpers for small view animations used to expand and collapse report content: a slide animation
 * tied to toggling a view's visibility, and a half-turn rotation for an arrow icon.
 */
package com.brabetix.android.ui.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brabetix.android.R;

class AnimationUtil {
    public static void showOrHideContent(Context context, View view) {
        // isShown also requires every ancestor to be visible; a hidden view is made VISIBLE before
        // it slides so that the animation has something to draw.
        if (view.isShown()) {
            slideUpOrDown(context.getApplicationContext(), view, false);
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            slideUpOrDown(context.getApplicationContext(), view, true);
        }
    }

    /**
     * With rotateBack false the view turns from 0 to 180 degrees, and with true from 180 to 360,
     * both about the image centre over 300 ms; fillAfter keeps the end angle after the animation
     * finishes.
     */
    public static void rotateView(ImageView v, boolean rotateBack){
        RotateAnimation rotate;
        if(rotateBack)
            rotate = new RotateAnimation(180,360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        else
            rotate = new RotateAnimation(0, 180,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f);
        rotate.setDuration(300);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        v.startAnimation(rotate);
    }

    private static void slideUpOrDown(Context ctx, final View v, boolean expand) {
        Animation a;
        if (expand) {
            a = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        } else {
            a = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        }
        // A missing animation or a null view simply skips the slide, and the visibility change
        // made by the caller still applies.
        if (a != null) {
            a.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }

}
