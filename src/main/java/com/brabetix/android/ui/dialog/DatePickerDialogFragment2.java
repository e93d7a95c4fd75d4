package com.brabetix.android.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.brabetix.android.core.util.DateTimeUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for a date field: the picked date is written into the field as text in the
 * system's short date format (DateTimeUtil.getSystemDateFromDate), and the field's own text
 * watcher takes it from there. There is no callback to the target.
 */
public class DatePickerDialogFragment2 extends DialogFragment {

	/**
	 * The field is only held by this instance; a dialog recreated after a rotation has none and
	 * writes nowhere.
	 */
	private View mField;

	public static DatePickerDialogFragment2 getInstance(Fragment target, Date date, View field) {
		DatePickerDialogFragment2 f = new DatePickerDialogFragment2();
		f.setTargetFragment(target, 0);
		f.mField = field;
		Bundle b = new Bundle();
		b.putLong("date", (date == null ? new Date() : date).getTime());
		f.setArguments(b);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getArguments().getLong("date"));
		return new DatePickerDialog(getActivity(), listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth);
			if (mField instanceof EditText) {
				((EditText) mField).setText(DateTimeUtil.getSystemDateFromDate(cal.getTime()));
			}
		}
	};
}
