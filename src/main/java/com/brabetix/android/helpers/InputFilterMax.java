package com.brabetix.android.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would make the field's number larger than max. Text that is not a number
 * yet, such as "", "-", "." or "-.", is let through so it can still be typed.
 */
public class InputFilterMax implements InputFilter {

	private final double mMax;

	public InputFilterMax(double max) {
		mMax = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		if (result.isEmpty() || result.equals("-") || result.equals(".") || result.equals("-.")) {
			return null;
		}
		try {
			if (Double.parseDouble(result) <= mMax) {
				return null;
			}
		} catch (NumberFormatException e) {
			// not a number: refused like a number over max
		}
		// an empty replacement keeps the field as it was
		return "";
	}
}
