package com.brabetix.android.helpers;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes a spinner's selections on to the wrapped listener, except a callback for the position
 * that is already selected. So the call a spinner makes by itself for its initial position, when
 * it is first laid out, does not reach the listener.
 */
public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {

	private final AdapterView.OnItemSelectedListener mListener;
	private int mLastPosition;

	public OnItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener listener, int initialPosition) {
		mListener = listener;
		mLastPosition = initialPosition;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position == mLastPosition) {
			return;
		}
		mLastPosition = position;
		mListener.onItemSelected(parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mLastPosition = AdapterView.INVALID_POSITION;
		mListener.onNothingSelected(parent);
	}
}
