/*
 * A date picker dialog that works with dates encoded as yyyymmdd integers. getInstance stores the
 * start date, an optional minimum and maximum and an optional title in the arguments.
 * onCreateDialog decodes them and, on API 11 or higher, also sets the picker's own bounds. When a
 * date is set, the listener checks the bounds again and shows a toast for a date out of range;
 * otherwise it stores the date in mDatumTo and notifies the target fragment.
 */
package com.brabetix.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.interfaces.IDialogFragmentListener;

public class DatePickerLimitDialogFragment extends DialogFragment
{
	/**
	 * Public so the target can read the chosen yyyymmdd value in onDialogPositiveClick; it is
	 * written only when a date passes the bound checks.
	 */
	public int mDatumTo;
	/**
	 * A null bound means no limit on that side.
	 */
	private Integer mDatumMin;
	private Integer mDatumMax;
	private IDialogFragmentListener mListener;

	public static DatePickerLimitDialogFragment getInstance(int datum, Integer min, Integer max, Fragment targetFragment, String title)
	{
		DatePickerLimitDialogFragment f = new DatePickerLimitDialogFragment();
		f.setTargetFragment(targetFragment, 0);

		// Supply num input as an argument.
		Bundle b = new Bundle();
		b.putInt("datum", datum);
		// The bounds are stored only when non-null, so containsKey in onCreateDialog tells a
		// missing bound apart from a real one.
		if (min != null)
			b.putInt("min", min);
		if (max != null)
			b.putInt("max", max);
		if (title != null)
			b.putString("title", title);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The target fragment must implement IDialogFragmentListener; otherwise the cast error is
		// rethrown with a message naming the fragment.
		try {  mListener = (IDialogFragmentListener)getTargetFragment(); }
		catch (ClassCastException e) { throw new ClassCastException(getTargetFragment().toString() + " must implement IDialogFragmentListener"); }
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Set current date
		int mDatumFrom = getArguments().getInt("datum");
		if (getArguments().containsKey("min"))
			mDatumMin = getArguments().getInt("min");
		if (getArguments().containsKey("max"))
			mDatumMax = getArguments().getInt("max");
		String title = null;
		if (getArguments().containsKey("title"))
			title =  getArguments().getString("title");

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog2 dialog = new DatePickerDialog2(getActivity(), listener, mDatumFrom / 10000, mDatumFrom / 100 % 100 - 1, mDatumFrom % 100, title);

		// setMinDate and setMaxDate exist only from API 11, so on older devices only the checks in
		// onDateSet enforce the bounds.
		if (Build.VERSION.SDK_INT >= 11)
		{
			DateTimeUtil.getDate(mDatumFrom).getTime();

			if (mDatumMin != null)
				dialog.getDatePicker().setMinDate(DateTimeUtil.getDate(mDatumMin).getTime());

			if (mDatumMax != null)
				dialog.getDatePicker().setMaxDate(DateTimeUtil.getDate(mDatumMax).getTime());
		}

		return dialog;
	}

	private static class DatePickerDialog2 extends DatePickerDialog
	{
		private final String mTitle;

		public DatePickerDialog2(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, String title)
        {
	        super(context, callBack, year, monthOfYear, dayOfMonth);
	        mTitle = title;
	        // The title is applied here and again after each date change, so the custom text
	        // replaces whatever title the base dialog sets.
	        if (mTitle != null)
	    		this.setTitle(mTitle);
        }

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day)
		{
	        super.onDateChanged(view, year, month, day);
	        if (mTitle != null)
	    		this.setTitle(mTitle);
        }
	}

	private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
	{
		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// Adding one to monthOfYear turns the zero-based month back into 1 to 12, so the
			// result compares directly with the yyyymmdd bounds.
			int dateResult = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;

			if (mDatumMax != null && dateResult > mDatumMax)
			{
				Toast.makeText(getActivity(), R.string.route_big_date_warning, Toast.LENGTH_SHORT).show();
  				return;
			}

			if (mDatumMin != null && dateResult < mDatumMin)
  			{
				Toast.makeText(getActivity(), R.string.route_small_date_warning, Toast.LENGTH_SHORT).show();
  				return;
  			}

			// Uses the same encoding as dateResult, so the target receives a value in the form the
			// bounds use.
			mDatumTo = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
			mListener.onDialogPositiveClick(DatePickerLimitDialogFragment.this);
		}
	};
}
