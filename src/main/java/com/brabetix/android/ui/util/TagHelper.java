/*
 * Builds tag filter lists from stored tags and creates the small styled labels that show a tag.
 * getTagFilter reads the tag names for a type from the database handler and marks as selected
 * those already present in a previous filter. The two label factories differ only in their
 * background colour and in whether the text colour is fixed or passed in.
 */
package com.brabetix.android.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Tagovi;
import com.brabetix.android.entity.TagFilter;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.util.view.TextViewLato;

import java.util.ArrayList;

public class TagHelper {

    public static ArrayList<TagFilter> getTagFilter(String tagType, ArrayList<TagFilter> existingFilter) {
        ArrayList<TagFilter> result = new ArrayList<>();

        SpDbHelper dbHandler = Application.getDbHandler();

        Tagovi tags = dbHandler.getTagovi(tagType);
        // A null result, a null name array or an empty one yields an empty list, never null.
        if (tags != null && tags.tagoviList != null && tags.tagoviList.length > 0) {
            for (int i = 0; i < tags.tagoviList.length; i++) {
                TagFilter tf = new TagFilter();
                tf.naziv = tags.tagoviList[i];

                // Selection carries over by name only, and entries of existingFilter that are no
                // longer among the stored tags are dropped. Example: stored tags A, B and C with
                // an existing filter holding B and D give A off, B on and C off. The lookup is
                // linear for each tag, so the cost grows with both list sizes.
                if (existingFilter != null) {
                    for (TagFilter existing : existingFilter) {
                        if (existing.naziv.equals(tf.naziv)) {
                            tf.selected = true;
                            break;
                        }
                    }
                }
                result.add(tf);
            }
        }
        return result;
    }

    public static TextViewLato getNewTagLabel(String text, Object tag, Context context) {
        TextViewLato label = new TextViewLato(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(params);
        label.setBackgroundResource(R.color.gray_back_dark);
        // Both the View and the TextView minimum heights are set, to 5 pixels, because TextView
        // keeps its own minimum separately.
        label.setMinimumHeight(5);
        label.setMinHeight(5);
        label.setText(text);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(context.getResources().getColor(R.color.turqouise));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The padding is 3 dp at the top and bottom and 5 dp at the sides, converted to pixels and
        // truncated to whole pixels by the int cast.
        int padding = (int) ViewHelper.getPixelFromDP(3, context);
        int paddingSide = (int) ViewHelper.getPixelFromDP(5, context);
        label.setPadding(paddingSide, padding, paddingSide, padding);
        // The given object is stored on the label so callers can read it back with getTag() to
        // tell which item the label stands for.
        label.setTag(tag);

        return label;
    }

    /**
     * Produces the same layout as getNewTagLabel, but on the darker tag background and with the
     * text colour taken from the given colour resource id.
     */
    public static TextViewLato getNewTagLabelDark(String text, Object tag, Context context, int textColorId) {
        TextViewLato label = new TextViewLato(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(params);
        label.setBackgroundResource(R.color.gray_back_dark_tags);
        label.setMinimumHeight(5);
        label.setMinHeight(5);
        label.setText(text);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(context.getResources().getColor(textColorId));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = (int) ViewHelper.getPixelFromDP(3, context);
        int paddingSide = (int) ViewHelper.getPixelFromDP(5, context);
        label.setPadding(paddingSide, padding, paddingSide, padding);
        label.setTag(tag);

        return label;
    }

}
