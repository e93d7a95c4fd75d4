package com.brabetix.android.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.brabetix.android.interfaces.ITimepickerFragmentListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker that hands the picked hour and minute to the target fragment's onTimeSelected,
 * which implements ITimepickerFragmentListener and tells the times apart by the dialog's tag. It
 * follows the device's 12/24-hour setting.
 */
public class TimePickerDialogFragment extends DialogFragment {

	/**
	 * A null time opens the picker at the current time.
	 */
	public static TimePickerDialogFragment newInstance(Date time, Fragment target) {
		return DatePickerDialogFragment.withTime(new TimePickerDialogFragment(), time, target);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getArguments().getLong("time"));
		return new TimePickerDialog(getActivity(), listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	private final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			((ITimepickerFragmentListener) getTargetFragment()).onTimeSelected(TimePickerDialogFragment.this, hourOfDay, minute);
		}
	};
}
