/*
 * Builds a row of three buttons (left, right and clear) inside the ToggleButton base and selects
 * one of them by index. The attrs constructor first picks drawables and text styles from the
 * theme's main color, then reads the view's entries and inflates the buttons. Clicks go through
 * setValue, which restyles every button, sets the clear button's visibility and passes the index
 * on to the base class. The selection is read back from each button's selected flag. It is saved
 * and restored as a boolean array in a Bundle, next to the base state.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabetix.android.R;

import java.util.ArrayList;
import java.util.List;

public class ThreeStateToggleButton extends ToggleButton {
	private static final String TAG = ThreeStateToggleButton.class
			.getSimpleName();
	/**
	 * Drawable ids for the left and right buttons in pressed and unpressed form, plus the text
	 * style for unpressed buttons; setCurrentTheme sets them and setButtonState reads them.
	 */
	private int button_pressed_left;
	private int button_not_pressed_left ;
	private int button_pressed_right;
	private int button_not_pressed_right;
	private int themeColoredTextToggleButton;
	/**
	 * Buttons in index order left, right, clear; the list index matches each button's tag and the
	 * value passed to setValue.
	 */
	private List<Button> buttons;
	private static final String KEY_INSTANCE_STATE = "instance_state";
	private static final String KEY_BUTTON_STATES = "button_states";
	/**
	 * Set by the red and orange themes; when true, setValue and setStates keep the clear button
	 * hidden.
	 */
	private boolean isReadOnly = false;

	/**
	 * Calls neither setCurrentTheme nor setElements, so no buttons are built by this constructor.
	 */
	public ThreeStateToggleButton(Context context) {
		super(context, null);
	}

	public ThreeStateToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Theme resources must be chosen before setElements, so that its initial setButtonState
		// calls use them.
		setCurrentTheme();
		// Skipped in the layout editor, so there the view gets no buttons.
		if (!isInEditMode()) {
			int[] set = new int[] { android.R.attr.entries };
			TypedArray a = context.obtainStyledAttributes(attrs, set);
			CharSequence[] elements = a.getTextArray(0);
			a.recycle();
			// The all-false array has the same length as elements, so every button starts
			// unselected: left and right in their unpressed look, clear hidden.
			setElements(elements, new boolean[elements.length]);
		}
	}
	
	/**
	 * Resolves the theme's themeMainColor to its color resource id and maps it. Turquoise keeps
	 * the default drawables and stays editable, red uses the red set, and orange uses gray
	 * drawables with GrayText; both red and orange make the control read-only.
	 */
	private void setCurrentTheme() {
		TypedValue typedValue = new TypedValue();
		Theme theme = context.getTheme();
	    theme.resolveAttribute(R.attr.themeMainColor, typedValue, true);
	    int currentColorResourceThemeId = typedValue.resourceId;
	    if (currentColorResourceThemeId == R.color.turqouise){
	    	button_pressed_left = R.drawable.button_pressed_left;
			button_not_pressed_left = R.drawable.button_not_pressed_left;
			button_pressed_right = R.drawable.button_pressed_right;
			button_not_pressed_right = R.drawable.button_not_pressed_right;
			themeColoredTextToggleButton = R.style.ThemeColoredTextToggleButton;
	    }else if (currentColorResourceThemeId == R.color.red){
	    	button_pressed_left = R.drawable.button_pressed_left_red;
			button_not_pressed_left = R.drawable.button_not_pressed_left_red;
			button_pressed_right = R.drawable.button_pressed_right_red;
			button_not_pressed_right = R.drawable.button_not_pressed_right_red;
			themeColoredTextToggleButton = R.style.ThemeColoredTextToggleButton;
			isReadOnly = true;
	    } else if (currentColorResourceThemeId == R.color.orange){
	    	button_pressed_left = R.drawable.button_pressed_left_gray;
			button_not_pressed_left = R.drawable.button_not_pressed_left_gray;
			button_pressed_right = R.drawable.button_pressed_right_gray;
			button_not_pressed_right = R.drawable.button_not_pressed_right_gray;
			themeColoredTextToggleButton = R.style.GrayText;
			isReadOnly = true;
	    }
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The base state is nested under its own key so onRestoreInstanceState can unwrap it.
		bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
		bundle.putBooleanArray(KEY_BUTTON_STATES, getStates());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle is unpacked; any other state goes straight to the base class.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			setStates(bundle.getBooleanArray(KEY_BUTTON_STATES));
			state = bundle.getParcelable(KEY_INSTANCE_STATE);
		}
		super.onRestoreInstanceState(state);
	}

	/**
	 * The null/empty check only rejects having no entries; the loop then reads elements[0] to
	 * elements[2], one label per button, and ignores later entries. Starting states are applied
	 * only when their array matches elements in length.
	 */
	private void setElements(CharSequence[] elements, boolean[] startingStates) {
		if (elements == null || elements.length < 1) {
			Log.d(TAG, "Minimum quantity: 1");
			return;
		}

		boolean useStartingStates = true;
		if (startingStates == null || elements.length != startingStates.length) {
			Log.d(TAG, "Invalid selection array");
			useStartingStates = false;
		}

		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches to this; removeAllViews then drops the template's children, leaving an empty
		// container for the three buttons.
		LinearLayout main = (LinearLayout) inflater.inflate(
				R.layout.three_state_toggle_button, this, true);
		main.removeAllViews();

		buttons = new ArrayList<Button>();

		for (int i = 0; i < 3; i++) {
			Button btn = null;
			if (i == 0) {
				btn = (Button) inflater.inflate(R.layout.toggle_button_left,
						main, false);
				btn.setTag(0);
			} else if (i == 1) {
				btn = (Button) inflater.inflate(R.layout.toggle_button_right,
						main, false);
				btn.setTag(1);
			} else {
				btn = (Button) inflater.inflate(R.layout.toggle_button_clear,
						main, false);
				btn.setTag(2);
			}
			btn.setText(elements[i]);

			// Copy of the loop index, so each click listener calls setValue with its own button's
			// position.
			final int position = i;
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					setValue(position);
				}
			});
			main.addView(btn);

			if (useStartingStates) {
				setButtonState(btn, startingStates[i]);
			}
			buttons.add(btn);
		}
	}

	private void setButtonState(Button btn, boolean selected) {
		if (btn != null) {
			btn.setSelected(selected);

			// The tag set in setElements picks the styling: 0 is left, 1 is right, and anything
			// else is the clear button, which always gets the clear icon and is hidden whatever
			// selected says.
			int val = (Integer) btn.getTag();
			if (val == 0) {
				if (selected) {
					btn.setBackgroundResource(button_pressed_left);
					btn.setTextAppearance(context, R.style.WhiteText);
				} else {
					btn.setBackgroundResource(button_not_pressed_left);
					btn.setTextAppearance(context, themeColoredTextToggleButton);
				}
			} else if (val == 1) {
				if (selected) {
					btn.setBackgroundResource(button_pressed_right);
					btn.setTextAppearance(context, R.style.WhiteText);
				} else {
					btn.setBackgroundResource(button_not_pressed_right);
					btn.setTextAppearance(context, themeColoredTextToggleButton);
				}
			}
			else {
				btn.setBackgroundResource(R.drawable.ic_toggle_clear);
				btn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Returns the index of the first selected button, or -1 when none is, as right after
	 * construction with all-false states.
	 */
	public int getValue() {
		int position = -1;

		for (int i = 0, size = buttons.size(); i < size; i++) {
			if (buttons.get(i).isSelected()) {
				return i;
			}
		}

		return position;
	}

	/**
	 * Selects the button at value and clears the rest; e.g. setValue(0) shows the left button
	 * pressed in WhiteText, the right one unpressed and the clear button visible unless read-only.
	 * A value outside 0..2 leaves all buttons unselected yet still shows the clear button, since
	 * it is not 2.
	 */
	@Override
	public void setValue(int value) {
		for (int i = 0, size = buttons.size(); i < size; i++) {
			if (i == value) {
				setButtonState(buttons.get(i), true);
			} else {
				setButtonState(buttons.get(i), false);
			}
			// Runs after setButtonState in each pass, so after the clear button's own pass hides
			// it, this call sets its final visibility.
			if (isReadOnly) {
				showOrHideClearButton(buttons.get(2),false);
			} else if (value != 2) {//do not show clear button in default option (= means that nothing is selected)
				showOrHideClearButton(buttons.get(2), true);
			} else {
				showOrHideClearButton(buttons.get(2), false);
			}
		}
		super.setValue(value);
	}
	
	private void showOrHideClearButton(Button btn, boolean showCondition){
		if (showCondition){
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Snapshot of each button's selected flag in list order; an empty array if no buttons were
	 * built.
	 */
	private boolean[] getStates() {
		final int elements = (buttons == null) ? 0 : buttons.size();
		final boolean[] startingStates = new boolean[elements];

		for (int i = 0; i < elements; i++) {
			startingStates[i] = buttons.get(i).isSelected();
		}

		return startingStates;
	}

	private void setStates(boolean[] startingStates) {
		// Restores only when the array length matches the button count, as getStates produces it.
		if (buttons == null || startingStates == null
				|| buttons.size() != startingStates.length) {
			return;
		}

		int i = 0;
		for (Button btn : buttons) {
			setButtonState(btn, startingStates[i]);
			i++;
		}
		// Unlike setValue, visibility here follows the restored states: shown only when editable
		// and the left or right button is selected.
		showOrHideClearButton(buttons.get(2), !isReadOnly
				&& (startingStates[0] || startingStates[1]));
	}
}
