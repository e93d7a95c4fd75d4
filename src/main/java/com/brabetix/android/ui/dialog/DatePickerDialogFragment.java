package com.brabetix.android.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.brabetix.android.interfaces.IDialogFragmentListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker that reports the picked date through the public date field and the target
 * fragment's onDialogPositiveClick. The target implements IDialogFragmentListener and tells its
 * dialogs apart by tag.
 */
public class DatePickerDialogFragment extends DialogFragment {

	/**
	 * The picked date, set before onDialogPositiveClick. It keeps the time of day of the date the
	 * picker opened with.
	 */
	public Date date;

	/**
	 * A null date opens the picker at today.
	 */
	public static DatePickerDialogFragment getInstance(Date date, Fragment target) {
		return withTime(new DatePickerDialogFragment(), date, target);
	}

	/**
	 * Gives a picker dialog its target and the time it opens at; a null time opens it at now.
	 */
	static <T extends DialogFragment> T withTime(T f, Date time, Fragment target) {
		f.setTargetFragment(target, 0);
		Bundle b = new Bundle();
		b.putLong("time", (time == null ? new Date() : time).getTime());
		f.setArguments(b);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		date = new Date(getArguments().getLong("time"));
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return new DatePickerDialog(getActivity(), listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(year, monthOfYear, dayOfMonth);
			date = cal.getTime();
			onDatePicked();
		}
	};

	/**
	 * Hands the picked date on; here to the target's onDialogPositiveClick.
	 */
	protected void onDatePicked() {
		((IDialogFragmentListener) getTargetFragment()).onDialogPositiveClick(this);
	}
}
