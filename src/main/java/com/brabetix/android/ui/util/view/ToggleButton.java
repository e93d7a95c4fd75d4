package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the button rows whose selection is one int value. Subclasses build the buttons and call
 * setValue when one is pressed; setValue tells the listener.
 */
public abstract class ToggleButton extends LinearLayout {

	protected Context context;
	private OnValueChangedListener mListener;

	public interface OnValueChangedListener {
		void onValueChanged(int value);
	}

	/**
	 * attrs may be null when the view is made in code.
	 */
	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mListener = listener;
	}

	public void setValue(int value) {
		if (mListener != null) {
			mListener.onValueChanged(value);
		}
	}
}
