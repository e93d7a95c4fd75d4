package com.brabetix.android.ui.dialog;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.brabetix.android.core.util.DateTimeUtil;

import java.util.Date;

/**
 * Date picker for a date field: the picked date is written into the field as text in the
 * system's short date format (DateTimeUtil.getSystemDateFromDate), and the field's own text
 * watcher takes it from there. There is no callback to the target.
 */
public class DatePickerDialogFragment2 extends DatePickerDialogFragment {

	/**
	 * The field is only held by this instance; a dialog recreated after a rotation has none and
	 * writes nowhere.
	 */
	private View mField;

	public static DatePickerDialogFragment2 getInstance(Fragment target, Date date, View field) {
		DatePickerDialogFragment2 f = withTime(new DatePickerDialogFragment2(), date, target);
		f.mField = field;
		return f;
	}

	@Override
	protected void onDatePicked() {
		if (mField instanceof EditText) {
			((EditText) mField).setText(DateTimeUtil.getSystemDateFromDate(date));
		}
	}
}
