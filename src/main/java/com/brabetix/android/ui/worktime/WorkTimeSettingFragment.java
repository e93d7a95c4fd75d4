/*
 * Lets the user set the start and end times and the odometer readings of one day's DnevnikRada
 * record, then saves it and starts a sync. onActivityCreated works out the date, colour and mode,
 * loads or creates the record, and calls setupScreen, which shows the start section, the end
 * section or both. Time pickers and mileage text watchers write straight into the shared dnevnik
 * field and refresh the summary label. The submit item runs sendData, which reads the final
 * mileage, validates with checkConsistency, may ask about a large mileage, and then saves and
 * calls startSync, which finishes the activity.
 */
package com.brabetix.android.ui.worktime;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.breadcrumbs.LocationAlarmReceiver;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.DnevnikRada;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.interfaces.ITimepickerFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.dialog.TimePickerDialogFragment;
import com.brabetix.android.ui.util.view.TitleTextView;
import com.brabetix.android.ui.util.view.WorktimeTextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WorkTimeSettingFragment extends Fragment implements IDialogFragmentListener, ITimepickerFragmentListener {

	/**
	 * Mode values come from the "Mode" argument. When arguments exist but have no "Mode" key,
	 * getInt returns 0, so the mode becomes MODE_START rather than the MODE_ALL default.
	 */
	public static final int MODE_START = 0;
	public static final int MODE_END = 1;
	public static final int MODE_ALL = 2;

	/**
	 * Dialog tags that onTimeSelected and onDialogPositiveClick use to tell which dialog answered.
	 */
	private static final String TAG_START_TIME = "start_time";
	private static final String TAG_END_TIME = "end_time";
	private static final String TAG_MILEAGE_QUESTION = "mileage_question";

	/**
	 * The record date packed as year*10000 + month*100 + day, as setCalendarToDate unpacks it. A
	 * value of 0 means no date was given.
	 */
	private int date;
	private int colorId;
	private int mode = MODE_ALL;
	/**
	 * The record being edited. Every handler reads and writes it directly, and it reaches the
	 * database only through sendData or the mileage confirmation.
	 */
	private DnevnikRada dnevnik;
	private Format timeFormat;

	/**
	 * These are kept as fields because the text watchers reach the inputs through them rather than
	 * through a view argument.
	 */
	private EditText mileageStart;
	private EditText mileageEnd;

	private WorktimeTextView titleWorktime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.work_time_set, container, false);

		mileageStart = (EditText) v.findViewById(R.id.mileageStart);
		mileageEnd = (EditText) v.findViewById(R.id.mileageEnd);
		titleWorktime = (WorktimeTextView) v.findViewById(R.id.workLayout);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed so that onCreateOptionsMenu is called and adds the submit item.
		setHasOptionsMenu(true);

		// Set current theme
		if (savedInstanceState == null) {
			// Red is the default. Only an explicit Theme_Orange id switches the colour to orange.
			colorId = R.color.red;

			Bundle args = getArguments();

			if (args != null) {
				date = args.getInt("Datum");
				mode = args.getInt("Mode");

				if (args.containsKey("ThemeId")) {
					if (args.getInt("ThemeId") == R.style.Theme_Orange) {
						colorId = R.color.orange;
					}
				}
			}
		} else {
			// The record itself is not part of the saved state. Only the date, colour and mode
			// survive recreation, and the record is reloaded from the database below.
			date = savedInstanceState.getInt("Datum");
			colorId = savedInstanceState.getInt("colorId");
			mode = savedInstanceState.getInt("Mode");
		}

		if (date == 0) {
			// Falls back to the same call that is used below to test for the current day.
			date = DateTimeUtil.getDate(null);
		}

		timeFormat = DateFormat.getTimeFormat(getActivity());
		dnevnik = Application.getDbHandler().getDnevnikRada(date);

		// Create new if not exists
		if (dnevnik == null) {
			dnevnik = new DnevnikRada();
			dnevnik.init();
			dnevnik.datum = date;
			// setCalendarToDate changes only the year, month and day of the current instant, so
			// the new start time is the record's date at the current time of day.
			Calendar cal = setCalendarToDate();
			dnevnik.vrijemePocetka = cal.getTime();
			dnevnik.vrijemeKraja = null;
		} else if (mode == MODE_END || mode == MODE_ALL) {
			// If exists - endtime might be null - if it's not current day, set
			// it to start time, otherwise to the current time
			if (dnevnik.vrijemeKraja == null) {
				// For a past day the end defaults to the start, which gives a zero duration. For
				// today it defaults to now.
				if (date != DateTimeUtil.getDate(null)) {
					dnevnik.vrijemeKraja = dnevnik.vrijemePocetka;
				} else {
					dnevnik.vrijemeKraja = DateTimeUtil.getDateTime();
				}
			}
		}

		// getView returns the layout inflated in onCreateView, which already exists at this point.
		setupScreen(getView());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("Datum", date);
		outState.putInt("colorId", colorId);
		outState.putInt("Mode", mode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item id 0 is the one that onOptionsItemSelected matches in case 0.
		menu.add(0, 0, 0, getString(R.string.submit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// The keyboard is hidden first because sendData may finish the activity.
			ViewHelper.hideSoftKeyboard(getActivity(), getView());
			sendData();
			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	private void setupScreen(View rootView) {

		// Set Theme Colors
		if (colorId == R.color.red) {
			// Only the red colour re-tints the labels. With orange, the layout's own colours stay.
			int color = getResources().getColor(R.color.red);

			((WorktimeTextView) rootView.findViewById(R.id.workLayout)).setColor(1);

			TextView tw1 = (TextView) rootView.findViewById(R.id.textView1);
			tw1.setTextColor(color);

			TextView tw2 = (TextView) rootView.findViewById(R.id.textView2);
			tw2.setTextColor(color);

			TextView tw3 = (TextView) rootView.findViewById(R.id.textView3);
			tw3.setTextColor(color);

			TextView tw4 = (TextView) rootView.findViewById(R.id.textView4);
			tw4.setTextColor(color);

			TitleTextView ttv = (TitleTextView) rootView.findViewById(R.id.titleStart);
			ttv.setTextColor(color);

			TitleTextView ttv2 = (TitleTextView) rootView.findViewById(R.id.titleEnd);
			ttv2.setTextColor(color);
		}

		// A mode outside the three constants sets no title and leaves the section visibility as
		// laid out.
		switch (mode) {
		case MODE_START:
			getActivity().getActionBar().setTitle(R.string.work_start);
			setupScreenStart(rootView);
			break;
		case MODE_END:
			getActivity().getActionBar().setTitle(R.string.work_end);
			setupScreenEnd(rootView);
			break;
		case MODE_ALL:
			getActivity().getActionBar().setTitle(StringHelper.formatDate(DateTimeUtil.getDate(date), getActivity()));
			setupScreenAll(rootView);
			break;
		}
	}

	private void setupScreenStart(View rootView) {
		ViewHelper.setVisibility(rootView, R.id.layoutStart, View.VISIBLE);
		ViewHelper.setVisibility(rootView, R.id.layoutEnd, View.GONE);
		ViewHelper.setVisibility(rootView, R.id.workLayout, View.GONE);

		// Only the start section is passed in, so the lookups in setStartData resolve inside it.
		setStartData(rootView.findViewById(R.id.layoutStart));
	}

	private void setupScreenEnd(View rootView) {
		ViewHelper.setVisibility(rootView, R.id.layoutStart, View.GONE);
		ViewHelper.setVisibility(rootView, R.id.layoutEnd, View.VISIBLE);
		ViewHelper.setVisibility(rootView, R.id.workLayout, View.VISIBLE);

		// The whole root is passed because setEndData also needs the start mileage field to attach
		// its watcher.
		setEndData(rootView);
		setWorktimeLabelData(rootView);
	}

	private void setupScreenAll(View rootView) {
		ViewHelper.setVisibility(rootView, R.id.layoutStart, View.VISIBLE);
		ViewHelper.setVisibility(rootView, R.id.layoutEnd, View.VISIBLE);
		ViewHelper.setVisibility(rootView, R.id.workLayout, View.VISIBLE);

		setStartData(rootView.findViewById(R.id.layoutStart));
		setEndData(rootView);
		setWorktimeLabelData(rootView);
	}

	private void setStartData(View rootView) {
		final EditText startTime = (EditText) rootView.findViewById(R.id.timeStart);
		final EditText startMileage = (EditText) rootView.findViewById(R.id.mileageStart);

		// When there is no start time, the field shows the current time while the record stays
		// null.
		Calendar cal = Calendar.getInstance();
		if (dnevnik.vrijemePocetka != null) {
			cal.setTime(dnevnik.vrijemePocetka);
		}

		startTime.setText(timeFormat.format(cal.getTime()));
		startMileage.setText(String.valueOf(dnevnik.kilometriPocetak));

		// On touch-up this opens a picker seeded with the current start and consumes the event.
		// Other actions return false, so the field still handles them.
		startTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(dnevnik.vrijemePocetka, WorkTimeSettingFragment.this);
					fragment.show(getFragmentManager(), TAG_START_TIME);

					return true;
				}
				return false;
			}
		});

		startTime.setOnKeyListener(null);
	}

	private void setEndData(View rootView) {
		final EditText endTime = (EditText) rootView.findViewById(R.id.timeEnd);
		final EditText endMileage = (EditText) rootView.findViewById(R.id.mileageEnd);

		// With no start time, the end inputs are disabled and get no watchers or picker.
		if (dnevnik.vrijemePocetka == null) {
			// Disable end inputs if starttime is null
			endTime.setEnabled(false);
			endMileage.setEnabled(false);
		} else {
			// When there is no end time yet, the end field shows the start time.
			Calendar cal = Calendar.getInstance();
			if (dnevnik.vrijemeKraja != null) {
				cal.setTime(dnevnik.vrijemeKraja);
			} else {
				cal.setTime(dnevnik.vrijemePocetka);
			}

			endTime.setText(timeFormat.format(cal.getTime()));
			endMileage.setText(String.valueOf(dnevnik.kilometriKraj));

			EditText startMileage = (EditText) rootView.findViewById(R.id.mileageStart);

			// The mileage watchers are attached only when a start time exists.
			endMileage.addTextChangedListener(mTextWatcherEnd);
			startMileage.addTextChangedListener(mTextWatcherStart);

			endTime.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(dnevnik.vrijemeKraja, WorkTimeSettingFragment.this);
						fragment.show(getFragmentManager(), TAG_END_TIME);

						return true;
					}
					return false;
				}
			});
			endTime.setOnKeyListener(null);
		}

	}

	private void setWorktimeLabelData(View rootView) {
		WorktimeTextView titleWorktime = (WorktimeTextView) rootView.findViewById(R.id.workLayout);

		// The label is hidden only when both times are null.
		if (dnevnik.vrijemePocetka == null && dnevnik.vrijemeKraja == null) {
			titleWorktime.setVisibility(View.GONE);
		} else {
			titleWorktime.setVisibility(View.VISIBLE);
		}

		if (dnevnik.vrijemeKraja != null && dnevnik.vrijemePocetka != null) {
			// Work time
			long sati = DateTimeUtil.hoursBetween(dnevnik.vrijemePocetka, dnevnik.vrijemeKraja);
			long minute = DateTimeUtil.minutesBetween(dnevnik.vrijemePocetka, dnevnik.vrijemeKraja, sati);

			// Negative durations are shown as zero
			if (sati < 0 || minute < 0) {
				sati = 0;
				minute = 0;
			}

			titleWorktime.setDuration(String.valueOf(sati) + " " + getString(R.string.hour_short) + " " + String.valueOf(minute) + " "
					+ getString(R.string.minute_short));
		}

		// The initial mileage is shown only when both readings are positive, for example a start
		// of 120 and an end of 185 gives "65".
		if (dnevnik.kilometriKraj > 0 && dnevnik.kilometriPocetak > 0) {
			// Mileage
			titleWorktime.setMileage(String.valueOf(dnevnik.kilometriKraj - dnevnik.kilometriPocetak));
		}

		// Period
		SimpleDateFormat sdf1 = new SimpleDateFormat("h:mm a", CommonFunctions.getDateLocale());

		// This uses a fixed 12-hour pattern, unlike timeFormat, which follows the device setting.
		// With only a start time, the text has no dash.
		String periodText = "";
		if (dnevnik.vrijemePocetka != null) {
			periodText += sdf1.format(dnevnik.vrijemePocetka);
		}
		if (dnevnik.vrijemeKraja != null) {
			periodText += " - " + sdf1.format(dnevnik.vrijemeKraja);
		}

		titleWorktime.setPeriod(periodText);
	}

	// Text Watcher Listeners
	private final TextWatcher mTextWatcherStart = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Runs after every edit of the start mileage. An emptied field is refilled with "0", the
		// value is parsed into the record, and the label is updated.
		public void afterTextChanged(Editable s) {

			// The watcher detaches itself so that setText("0") does not re-enter this method, and
			// it reattaches at the end.
			mileageStart.removeTextChangedListener(this);

			if (mileageStart.getText() == null || mileageStart.getText().toString().equals("")) {
				mileageStart.setText("0");
			}

			dnevnik.kilometriPocetak = StringHelper.parseIntWithSeperators(mileageStart.getText().toString());

			// Edit worktime label mileage
			if (dnevnik.kilometriKraj > 0 && dnevnik.kilometriPocetak > 0) {
				if ((dnevnik.kilometriKraj - dnevnik.kilometriPocetak) > 0) {
					titleWorktime.setMileage(String.valueOf(dnevnik.kilometriKraj - dnevnik.kilometriPocetak));
				} else {
					titleWorktime.setMileage("");
				}
			}

			mileageStart.addTextChangedListener(this);
		}
	};

	/**
	 * Mirrors the start watcher for the end field and writes kilometriKraj.
	 */
	private final TextWatcher mTextWatcherEnd = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {

			mileageEnd.removeTextChangedListener(this);

			if (mileageEnd.getText() == null || mileageEnd.getText().toString().equals("")) {
				mileageEnd.setText("0");
			}

			dnevnik.kilometriKraj = StringHelper.parseIntWithSeperators(mileageEnd.getText().toString());

			// Edit worktime label mileage
			if (dnevnik.kilometriKraj > 0 && dnevnik.kilometriPocetak > 0) {
				if ((dnevnik.kilometriKraj - dnevnik.kilometriPocetak) > 0) {
					titleWorktime.setMileage(String.valueOf(dnevnik.kilometriKraj - dnevnik.kilometriPocetak));
				} else {
					titleWorktime.setMileage("");
				}
			}

			mileageEnd.addTextChangedListener(this);
		}
	};

	private void sendData() {

		// The status and location are set before validation, so they stay on the in-memory record
		// even when checkConsistency rejects it.
		dnevnik.status = 1;
		dnevnik.gps = BrabetixApplication.getLocation();

		switch (mode) {
		case MODE_START:
			dnevnik.kilometriPocetak = StringHelper.parseIntWithSeperators(ViewHelper.getText(getView(), R.id.mileageStart));
			dnevnik.pocetak = 1;
			break;
		case MODE_END:
			dnevnik.kilometriKraj = StringHelper.parseIntWithSeperators(ViewHelper.getText(getView(), R.id.mileageEnd));
			dnevnik.pocetak = 0;
			break;
		default:
			dnevnik.kilometriPocetak = StringHelper.parseIntWithSeperators(ViewHelper.getText(getView(), R.id.mileageStart));
			dnevnik.kilometriKraj = StringHelper.parseIntWithSeperators(ViewHelper.getText(getView(), R.id.mileageEnd));
			// In MODE_ALL the record counts as started but not ended (pocetak 1) only while it has
			// no end time.
			dnevnik.pocetak = (dnevnik.vrijemeKraja != null) ? 0 : 1;
			break;
		}

		if (checkConsistency(dnevnik, getActivity())) {
			// A distance over 1000, for example 50 to 1200, which gives 1150, asks for
			// confirmation, and the save then happens in onDialogPositiveClick. Answering no or
			// cancelling leaves the screen open with nothing saved.
			if ((dnevnik.kilometriKraj - dnevnik.kilometriPocetak) > 1000) {
				DialogFragmentStyled fragment = DialogFragmentStyled.newInstance(R.style.Theme_Orange, this);
				fragment.setMessageText(getString(R.string.work_set_milage_question)).setOkButtonText(getString(R.string.yes))
						.setNoButtonText(getString(R.string.no)).show(getFragmentManager(), TAG_MILEAGE_QUESTION);

			} else {
				Application.getDbHandler().saveDnevnikRada(Application.getDbHandler().getDatabase(), dnevnik);
				startSync();
			}
		}
	}

	/**
	 * The checks run in order, and the first one that fails shows a toast and returns false. An
	 * end mileage of 0 counts as not entered, so it never fails the mileage order check.
	 */
	private boolean checkConsistency(DnevnikRada d, Context c) {
		if (d.vrijemeKraja != null && d.vrijemePocetka != null && d.vrijemeKraja.before(d.vrijemePocetka)) {
			Toast.makeText(c, R.string.work_time_warning, Toast.LENGTH_LONG).show();
			return false;
		}

		if (d.kilometriKraj != 0 && d.kilometriKraj < d.kilometriPocetak) {
			Toast.makeText(c, R.string.work_mileage_warning, Toast.LENGTH_LONG).show();
			return false;
		}
		// A mileage reading is rejected when its matching time is missing.
		if (d.kilometriPocetak > 0 && d.vrijemePocetka == null) {
			Toast.makeText(c, "vrijeme poc null", Toast.LENGTH_LONG).show();
			return false;
		}
		if (d.kilometriKraj > 0 && d.vrijemeKraja == null) {
			Toast.makeText(c, "vrijeme kraj null", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void startSync() {
		
		// Register location alarmanager
		
		
		CDefaults defaults = (CDefaults) Application.getDbHandler().getAppDictionary("defaults");

		// The location alarm is switched on only when a start is saved without an end and the
		// defaults have imaGeoTragove equal to 1. Every other save switches it off.
		if (mode == MODE_START && dnevnik.vrijemeKraja == null) {
			if (defaults != null && defaults.imaGeoTragove == 1) {
				LocationAlarmReceiver.toggleLocationAlarm(true, getActivity());
			}
		} else {
			LocationAlarmReceiver.toggleLocationAlarm(false, getActivity());
		}

		
		// The write sync starts before the activity is finished, which also removes this fragment.
		ServiceStarter starter = new ServiceStarter(getActivity());
		starter.startWriteSync();

		getActivity().finish();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (TAG_MILEAGE_QUESTION.equals(dialog.getTag())) {
			// Saves and syncs in the same way as the direct path in sendData.
			Application.getDbHandler().saveDnevnikRada(null, dnevnik);
			startSync();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {

	}

	@Override
	public void onTimeSelected(DialogFragment dialog, int hour, int minute) {
		if (TAG_START_TIME.equals(dialog.getTag())) {
			// The picked hour and minute replace those of the existing start time, or else are
			// applied to the record's date. Seconds and milliseconds are zeroed.
			Calendar cal = setCalendarToDate();
			if (dnevnik.vrijemePocetka != null) {
				cal.setTime(dnevnik.vrijemePocetka);
			}

			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			dnevnik.vrijemePocetka = cal.getTime();
			ViewHelper.setText(getView(), R.id.timeStart, timeFormat.format(cal.getTime()));

			// Set time end data
			if (mode == MODE_ALL) {
				// In MODE_ALL the end section is redrawn after the start changes. The end time in
				// the record is left as it was.
				setEndData(getView());
			}

		} else if (TAG_END_TIME.equals(dialog.getTag())) {
			// The existing end's date is kept, or else the record's date is used, and only the
			// hour and minute change. For example, picking 17:30 with no end gives the record's
			// date at 17:30:00.000.
			Calendar cal = setCalendarToDate();

			if (dnevnik.vrijemeKraja != null) {
				cal.setTime(dnevnik.vrijemeKraja);
			}

			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			ViewHelper.setText(getView(), R.id.timeEnd, timeFormat.format(cal.getTime()));

			dnevnik.vrijemeKraja = cal.getTime();
		}

		if (mode != MODE_START) {
			// The work time label is hidden in start mode
			setWorktimeLabelData(getView());
		}
	}

	/**
	 * The packed date is unpacked into year, month and day. The month is reduced by one because
	 * Calendar months start at zero, and the time-of-day fields stay those of now.
	 */
	private Calendar setCalendarToDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(date / 10000, (date % 10000 / 100) - 1, date % 100);

		return cal;
	}
}
