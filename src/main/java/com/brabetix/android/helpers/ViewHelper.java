/*
 * Wraps common Android view chores behind static calls that take a root View or Activity plus a
 * view id. These cover reading and writing text, numbers and checked state, filling and reading
 * spinners, and toggling enabled state and visibility. They also attach listeners, convert between
 * dp, sp and pixels, and generate view ids. Most getters and setters do nothing, or return null or
 * false, when the parent is null. Many cast and use the lookup result directly, so the id must
 * resolve to a view of the cast type. Text getters treat an empty field as null, and the numeric
 * getters build on that, parsing with locale-independent valueOf.
 */
package com.brabetix.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper {

    private static boolean isEmpty(String str){
        return str==null || "".equals(str);
    }

    public static float getPixelFromDP(float dp, Context context) {
        // applyDimension multiplies dp by the display density, for example 10 dp becomes 20 px on
        // a 2.0-density screen.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getDpFromPixel(float px, Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // densityDpi over the 160 dpi baseline gives the scale factor, for example 320 dpi gives
        // 2, so 100 px becomes 50 dp.
        return px / (displaymetrics.densityDpi / 160f);
    }

    public static float getSpFromPixel(float px, Context context) {
        // scaledDensity includes the user's font-size setting, so the same pixel count maps to
        // fewer sp when larger text is chosen.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scale;
    }

    public static float getPixelFromSp(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The found view is used without a null check, so viewId must exist under rootView.
     */
    public static void setClick(View rootView, int viewId, View.OnClickListener listener){
        View v = rootView.findViewById(viewId);
        v.setOnClickListener(listener);
    }

    public static void setClick(Activity activity, int viewId, View.OnClickListener listener){
        View v = activity.findViewById(viewId);
        v.setOnClickListener(listener);
    }

    public static String getText(View parent, int viewId){
        String text = null;
        if(parent!=null){
            // The cast needs viewId to be a TextView or subclass. An empty field is turned into
            // null so callers test only for null.
            text = ((TextView)parent.findViewById(viewId)).getText().toString();
            if(isEmpty(text)){
                text = null;
            }
        }
        return text;
    }

    public static String getText(Activity activity, int viewId){
        String text = null;
        if(activity != null){
            text = ((TextView)activity.findViewById(viewId)).getText().toString();
            if(isEmpty(text)){
                text = null;
            }
        }

        return text;
    }

    public static void setText(View parent, int viewId, String text){
        if(parent!=null){
            ((TextView)parent.findViewById(viewId)).setText(text);
        }
    }

    public static void setTextColor(View parent, int viewId, int color) {
        if (parent != null) {
            ((TextView) parent.findViewById(viewId)).setTextColor(color);
        }
    }

    public static void setSpanned(View parent, int viewId, Spanned text) {
        if (parent != null) {
            ((TextView) parent.findViewById(viewId)).setText(text);
        }
    }

    public static void setSpanned(Activity activity, int viewId, Spanned text) {
        if (activity != null) {
            ((TextView) activity.findViewById(viewId)).setText(text);
        }
    }

    /**
     * Formats with the JVM default-locale date style. A null date clears the field rather than
     * leaving the old text.
     */
    public static void setTextDate(View parent, int viewId, Date date){
        if(parent!=null){
            if(date!=null)
                setText(parent, viewId, java.text.DateFormat.getDateInstance().format(date));
            else
                setText(parent, viewId, (String)null);
        }
    }

    public static void setText(Activity activity, int viewId, String text){
        if(activity!=null){
            ((TextView)activity.findViewById(viewId)).setText(text);
        }
    }

    public static Double getDouble(View parent, int viewId){
        Double result = null;

        if(parent!=null){
            String text = getText(parent, viewId);
            if(!isEmpty(text)){
                try{
                    // Double.valueOf ignores locale, so "1.5" parses but "1,5" leaves the result
                    // null. Null also comes back for an empty field or a null parent.
                    result = Double.valueOf(text);
                }
                catch (NumberFormatException e){
                    //can't parse let null
                }
            }
        }

        return result;
    }

    public static Double getDouble(Activity activity, int viewId){
        Double result = null;

        if(activity!=null){
            String text = getText(activity, viewId);
            if(!isEmpty(text)){
                try {
                    result = Double.valueOf(text);
                }
                catch (NumberFormatException e){
                    //can't parse let null
                }
            }
        }

        return result;
    }

    public static void setDouble(View parent, int viewId, Double value){
        if(parent!=null){
            TextView view = ((TextView)parent.findViewById(viewId));
            view.setText(value==null ? null : value.toString());
        }
    }

    public static void setDouble(Activity activity, int viewId, Double value){
        if(activity!=null){
            TextView view = ((TextView)activity.findViewById(viewId));
            view.setText(value==null ? null : value.toString());
        }
    }

    public static Long getLong(View parent, int viewId){
        Long result = null;

        if(parent!=null){
            String text = getText(parent, viewId);
            if(!isEmpty(text)){
                try {
                    // Same pattern as getDouble: empty, unparseable or out-of-range text returns
                    // null.
                    result = Long.valueOf(text);
                }
                catch (NumberFormatException e){
                    //can't parse let null
                }
            }
        }

        return result;
    }

    public static void setLong(View parent, int viewId, Long value){
        if(parent!=null){
            TextView view = ((TextView)parent.findViewById(viewId));
            view.setText(value==null ? null : value.toString());
        }
    }

    public static Integer getInteger(View parent, int viewId){
        Integer result = null;

        if(parent!=null){
            String text = getText(parent, viewId);
            // Unlike getDouble and getLong, an empty field yields 0 here. Only unparseable or
            // out-of-range text gives null.
            if(isEmpty(text)){
                result = 0;
            }
            else{
                try {
                    result = Integer.valueOf(text);
                }
                catch (NumberFormatException e){
                    //can't parse let null
                }
            }
        }

        return result;
    }

    public static void setInteger(View parent, int viewId, Integer value){
        if(parent!=null){
            TextView view = ((TextView)parent.findViewById(viewId));
            view.setText(value==null ? null : value.toString());
        }
    }

    public static boolean getChecked(View parent, int viewId){
        if(parent!=null){
            return  ((CompoundButton)parent.findViewById(viewId)).isChecked();
        }
        else
            return false;
    }

    public static void setChecked(View parent, int viewId, boolean checked){
        if(parent!=null){
            CompoundButton view = ((CompoundButton)parent.findViewById(viewId));
            view.setChecked(checked);
        }
    }

    public static <E extends Enum<E>> void setSpinnerEnum(View parent, int viewId, Context context,  Class<E> enumType, E selected){
        if(parent!=null && context!=null){
            Spinner spin = (Spinner)parent.findViewById(viewId);
            if(spin!=null)
            {
                // The adapter lists every constant of enumType in declaration order, and the
                // spinner shows each one through toString.
                ArrayAdapter<E> adapter = new ArrayAdapter<>(
                        context, android.R.layout.simple_spinner_item, enumType.getEnumConstants()
                );

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adapter);

                // getPosition finds the constant by equality. A null selection leaves the spinner
                // on its default first item.
                if(selected!=null)
                    spin.setSelection(adapter.getPosition(selected));
            }
        }
    }

    public static <E extends Enum<E>> void setSpinnerEnum(Activity activity, int viewId, Class<E> enumType, E selected){
        if(activity!=null){
            Spinner spin = (Spinner)activity.findViewById(viewId);
            if(spin!=null)
            {
                ArrayAdapter<E> adapter = new ArrayAdapter<>(
                        activity, android.R.layout.simple_spinner_item, enumType.getEnumConstants()
                );

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adapter);

                if(selected!=null)
                    spin.setSelection(adapter.getPosition(selected));
            }
        }
    }

    public static <E extends Enum<E>> E getSpinnerEnum(View parent, int viewId, Class<E> enumType){
        E item = null;
        if(parent!=null)
        {
            Spinner spin = (Spinner)parent.findViewById(viewId);
            if(spin!=null && spin.getSelectedItem()!=null)
            {
                // The item is returned only when its runtime class is exactly enumType. Any other
                // selected object, including one of a different class, leads to null.
                if(spin.getSelectedItem().getClass().equals(enumType)){
                    item = enumType.cast(spin.getSelectedItem());
                }
            }
        }

        return item;
    }

    public static <E extends Enum<E>> E getSpinnerEnum(Activity activity, int viewId, Class<E> enumType){
        E item = null;
        if(activity!=null)
        {
            Spinner spin = (Spinner)activity.findViewById(viewId);
            if(spin!=null && spin.getSelectedItem()!=null)
            {
                if(spin.getSelectedItem().getClass().equals(enumType)){
                    item = enumType.cast(spin.getSelectedItem());
                }
            }
        }

        return item;
    }

    /**
     * Same adapter setup as setSpinnerEnum but over a caller-supplied list. selected is matched
     * against the list by equals to set the position.
     */
    public static <T> void setSpinnerList(View parent, int viewId, Context context,  ArrayList<T> itemList, T selected){
        if(parent!=null && context!=null){
            Spinner spin = (Spinner)parent.findViewById(viewId);
            if(spin!=null)
            {
                ArrayAdapter<T> adapter = new ArrayAdapter<T>(
                        context, android.R.layout.simple_spinner_item, itemList
                );

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spin.setAdapter(adapter);

                if(selected!=null)
                    spin.setSelection(adapter.getPosition(selected));
            }
        }
    }

    /**
     * Variant for callers that already hold the Spinner, skipping the id lookup.
     */
    public static <T> void setSpinnerList(Spinner spin, Context context,  ArrayList<T> itemList, T selected){
        if(spin!=null && context!=null){
            ArrayAdapter<T> adapter = new ArrayAdapter<T>(
                    context, android.R.layout.simple_spinner_item, itemList
            );

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(adapter);

            if(selected!=null)
                spin.setSelection(adapter.getPosition(selected));
        }
    }

    public static void setEnabled(View parent, int viewId, boolean enabled){
        // No null check, so the id must exist under parent.
        View view = parent.findViewById(viewId);
        view.setEnabled(enabled);
    }

    public static void setVisibility(View parent, int resourceId, int visibility)
    {
        View view = parent.findViewById(resourceId);
        // Missing views are skipped silently here, unlike setEnabled.
        if (view != null)
            view.setVisibility(visibility);
    }

    public static void setVisibility(Activity activity, int resourceId, int visibility)
    {
        View view = activity.findViewById(resourceId);
        if (view != null)
            view.setVisibility(visibility);
    }


    /**
     * level limits recursion depth: 0 touches only parent, and 1 adds its direct children. Each
     * further level goes one generation deeper.
     */
    public static void deepEnabled(View parent, boolean enabled, int level)
    {
        if(parent!=null){
            // The parent is updated before its children, so a partial walk still covers the outer
            // views.
            parent.setEnabled(enabled);

            if(parent instanceof ViewGroup && level>0){
                ViewGroup vg = (ViewGroup)parent;
                for(int i = 0; i < vg.getChildCount(); i++){
                    View view = vg.getChildAt(i);
                    ViewHelper.deepEnabled(view, enabled, level-1);
                }
            }
        }
    }

    public static void addTextWatcher(View parent, int resourceId, TextWatcher watcher){
        EditText editText = (EditText)parent.findViewById(resourceId);
        editText.addTextChangedListener(watcher);
    }

    public static void removeTextWatcher(View parent, int resourceId, TextWatcher watcher){
        EditText editText = (EditText)parent.findViewById(resourceId);
        editText.removeTextChangedListener(watcher);
    }

    public static void disableInput(View parent, int resourceId){
        View v = parent.findViewById(resourceId);
        v.setOnKeyListener(null);
        // The exact-class test leaves EditText subclasses with their key listener. Only a plain
        // EditText is made non-editable by clearing its key listener.
        if(v.getClass().equals(android.widget.EditText.class)){
            ((EditText) v).setKeyListener(null);
        }
    }

    public static void setOnTouchListener(View parent, int resourceId, View.OnTouchListener listener){
        View v = parent.findViewById(resourceId);
        v.setOnTouchListener(listener);
    }

    public static void setOnClickListener(View parent, int resourceId, View.OnClickListener listener){
        View v = parent.findViewById(resourceId);
        v.setOnClickListener(listener);
    }

    public static void setActionbarTitleFont(Activity activity, Typeface typeface, int sizeSp)
    {
        // Looks up the framework's action bar title id by name at runtime. The TextView found is
        // then restyled in place, with the size applied in sp.
        int titleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleText = (TextView) activity.findViewById(titleId);
        titleText.setTypeface(typeface);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public static void hideSoftKeyboard(Activity activity, View view)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the view's window token to tell the input method which window's keyboard to hide,
        // with no extra flags.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public static void setImageDrawable(View parent, int viewId, int drawableId)
    {
        if(parent!=null){
            ((ImageView)parent.findViewById(viewId)).setImageResource(drawableId);
        }
    }

    /**
     * Shared counter for ids on older devices. It starts at 1 because 0 is not used as a generated
     * id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private static int generateViewIdOlder() {
        for (;;) {
            // Read, compute the next value, then compareAndSet. If another thread changed the
            // counter in between, the set fails and the loop retries with the fresh value, so no
            // two callers get the same id.
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // For example a current value of 0x00FFFFFF returns that value and resets the counter
            // to 1, so ids cycle through 1 to 0x00FFFFFF.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static int generateViewId() {
        // From API 17 the framework's own generator is used, and older devices fall back to the
        // local counter. The two counters are independent of each other.
        return Build.VERSION.SDK_INT < 17 ? generateViewIdOlder() : View.generateViewId();
    }
}
