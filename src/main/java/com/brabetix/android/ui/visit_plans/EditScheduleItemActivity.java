/*
 * Lets a user create, edit or delete a visit schedule entry for a client location, and reports the
 * outcome to the calling activity through the result intent. onCreate reads the entry id, location
 * id, selected date and new-visit flag from saved state or from the launching intent. It then
 * fills the client autocomplete, date, time, repeat spinner and note, and loads the stored entry
 * when editing. A new or one-off entry is saved directly, while a recurring edit or any delete
 * first shows a styled dialog whose tag picks the branch in onDialogPositiveClick or
 * onDialogNegativeClick. Each save path sets status 1, saves through the database handler, starts
 * the write sync service and finishes with a result that carries the day of month the caller
 * should show.
 */
package com.brabetix.android.ui.visit_plans;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brabetix.android.R;
import com.brabetix.android.adapter.ClientListAdapter;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.ScheduleEntry;
import com.brabetix.android.core.entity.ScheduleException;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.util.view.EditTextLato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements IDialogFragmentListener so the confirmation dialogs it shows report their OK, No and
 * Cancel buttons back to this activity; the dialog tag tells the callbacks which question was
 * answered.
 */
public class EditScheduleItemActivity extends Activity implements IDialogFragmentListener {

	private static final int MENU_SAVE = 1;
	/**
	 * The repeat spinner gets one entry per week count plus a "no repeat" entry at position 0, so
	 * a spinner position of 1 to 99 doubles directly as the weekly recurring interval.
	 */
	private static final int MAX_NUMBER_RECURRING_WEEKS = 99;

	/**
	 * Fragment tags given to the dialogs when shown; the dialog callbacks compare dialog.getTag()
	 * against them to choose the action.
	 */
	final private String EDITING_SCHEDULE = "editing_schedule";
	final private String DELETE_SCHEDULE_RECURRING = "editing_schedule_recurring";
	final private String DELETE_SCHEDULE_ONE_TIME = "editing_schedule_one_time";

	private EditTextLato tvDate;
	private CheckBox cbSpecifyTime;
	private TextView tvVisitTime;
	private EditTextLato tvTime;
	private EditText etNote;
	private Spinner spinnerRepeat;
	private AutoCompleteTextView actvClientName;
	private EditText etForFocus;

	/**
	 * Overwritten in onCreate from saved state or intent extras, so it can become null when the
	 * key is absent.
	 */
	private String scheduleId = "";
	private String locationId;
	/**
	 * Client id taken from the autocomplete tag when the entry already had a location; new entries
	 * use it in place of locationId whenever isLocationChanged is true.
	 */
	private String locationChangedId;
	private boolean isNewVisit = false;
	/**
	 * True only when the loaded entry's recurring period is not none; it decides whether save and
	 * delete ask "this date only" or "all future dates".
	 */
	private boolean isRecurring;
	private boolean isLocationChanged = false;
	/**
	 * Loaded only on the editing path in onCreate and stays null for new visits; every edit and
	 * delete path reads it, so those paths rely on isNewVisit being false (the delete button is
	 * hidden for new visits).
	 */
	private ScheduleEntry scheduleEntryFromCalendar;
	/**
	 * Captured once in onCreate; it supplies the placeholder time for all-day entries and the
	 * initial hour and minute of the time picker, whatever tvTime currently shows.
	 */
	private Calendar currentCalendarInstance;
	/**
	 * Date string of the occurrence the caller opened; it fills tvDate, identifies the occurrence
	 * for exceptions and series splits, and gives returnedDay on cancel and most dialog paths.
	 */
	private String selectedDate;
	private boolean repsCanEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_schedule_item_layout);
		// Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home to
		// cancel.
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);

		isRecurring = false;
		// Read once; when false, existing entries open read-only and onCreateOptionsMenu adds no
		// save item.
		repsCanEdit = ConfigHelper.isRepsCanEdit();

		currentCalendarInstance = Calendar.getInstance();

		cbSpecifyTime = (CheckBox) findViewById(R.id.cbSpecifyTime);
		spinnerRepeat = (Spinner) findViewById(R.id.repeatSpinner);
		
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		tvDate = (EditTextLato) findViewById(R.id.tvDate);
		tvTime = (EditTextLato) findViewById(R.id.tvTime);
		tvVisitTime = (TextView) findViewById(R.id.tvVisitTime);
		etNote = (EditText) findViewById(R.id.etNote);
		actvClientName = (AutoCompleteTextView) findViewById(R.id.actv_client_name);
		etForFocus = (EditText) findViewById(R.id.et_for_focus);

		// Saved state wins over the intent so a recreated activity keeps the values it was
		// launched with; the keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			scheduleId = savedInstanceState.getString("scheduleId");
			locationId = savedInstanceState.getString("locationId");
			selectedDate = savedInstanceState.getString("selectedDate");
			isNewVisit = savedInstanceState.getBoolean("isNewPlan", false);
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				scheduleId = bundle.getString("scheduleId");
				locationId = bundle.getString("locationId");
				selectedDate = bundle.getString("selectedDate");

				// The flag can only turn isNewVisit on; a missing or false extra leaves the
				// default false, which selects the editing branch below.
				boolean isNewVisitIntent = bundle.getBoolean("isNewPlan", false);
				if (isNewVisitIntent)
					isNewVisit = true;

			}
		}

		SpDbHelper spDbHelper = Application.getDbHandler();
		ArrayList<Lokacija> listOfLocations = spDbHelper.getAllLocations();

		// Every stored location is offered as a suggestion; picking one goes through
		// itemSelectedListener, which stores the location id in the view tag.
		ClientListAdapter clientAdapter = new ClientListAdapter(this, R.layout.client_list_autocomplete_item, listOfLocations);
		actvClientName.setAdapter(clientAdapter);
		actvClientName.setOnItemClickListener(itemSelectedListener);
		// Suggestions appear after the first typed character.
		actvClientName.setThreshold(1);

		// add text to action bar
		if (StringUtil.isNullOrEmpty(locationId)) {
			getActionBar().setTitle(getString(R.string.calendar_visits_schedule_new));
		} else {
			// A known location sets the title and client text and puts its id in the tag, so
			// saving without touching the field keeps the same location.
			Lokacija location = Lokacija.get(spDbHelper, locationId);
			getActionBar().setTitle(location.naziv);
			actvClientName.setText(location.nazivKupac);
			actvClientName.setTag(locationId);
		}
		actvClientName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing in the focused field drops the stored id, so text that was not picked
				// from the suggestions counts as no client in saveAndReturn; changes made while
				// the field is unfocused keep the tag.
				if (actvClientName.hasFocus()) {
					actvClientName.setTag(null);
				}
			}
		});

		// Builds the spinner items in index order: index 0 is the "no repeat" text and index i is
		// the plural string for i weeks, e.g. index 3 for a three-week interval.
		ArrayList<CharSequence> recurringStringOptions = new ArrayList<CharSequence>();
		recurringStringOptions.add(getResources().getString(R.string.recurring_no));
		for (int i = 1; i <= MAX_NUMBER_RECURRING_WEEKS; i++) {
			recurringStringOptions.add(getResources().getQuantityString(R.plurals.recurring_type, i, i));
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner_dropdown_editing, recurringStringOptions);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_editing);
		// The selection listener is attached before the adapter, so the first selection callback
		// it receives is the spinner's initial one, which the listener skips.
		spinnerRepeat.setOnItemSelectedListener(itemRecurringSelectedListener);
		spinnerRepeat.setAdapter(adapter);
		btnDelete.setOnClickListener(deleteEntryListener);

		// date listener
		tvDate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// only process on ACTION_UP
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// get current date to show in date picker
					Date date = DateTimeUtil.getDateFromString(tvDate.getText().toString());
					Calendar calendar = new GregorianCalendar();

					// When the text in tvDate cannot be parsed, no date picker opens.
					if (date != null) {
						calendar.setTime(date);
						DatePickerDialog datePicker = new DatePickerDialog(EditScheduleItemActivity.this, dateSetListener, calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

						datePicker.show();
					}
				}
				return false;
			}
		});

		// setup tvTime onTouch listener for time picker
		tvTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// only process on ACTION_UP
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// create and show a new timepicker
					TimePickerDialog timePicker = new TimePickerDialog(EditScheduleItemActivity.this, timeEndSetListener, EditScheduleItemActivity.this.currentCalendarInstance.get(Calendar.HOUR_OF_DAY),
							EditScheduleItemActivity.this.currentCalendarInstance.get(Calendar.MINUTE), DateFormat.is24HourFormat(getApplicationContext()));

					timePicker.show();
				}
				return false;
			}
		});

		// Clearing the key listeners stops typing into the date and time fields, so only the
		// pickers change them.
		tvDate.setKeyListener(null);
		tvTime.setKeyListener(null);

		// New entries start as all-day: the time shows the current time but stays disabled and
		// grey until the box is checked. The check listener is attached only after
		// setChecked(false), so that call does not run it.
		if (isNewVisit) {
			// new entry
			cbSpecifyTime.setChecked(false);
			tvTime.setText(DateTimeUtil.getSystemTimeFromDate(currentCalendarInstance.getTime()));
			tvTime.setEnabled(false);
			tvVisitTime.setTextColor(getResources().getColor(R.color.gray1));
			tvTime.setTextColor(getResources().getColor(R.color.gray1));
			btnDelete.setVisibility(View.GONE);

			cbSpecifyTime.setOnCheckedChangeListener(checkListener);
		} else {
			// editing exisiting
			scheduleEntryFromCalendar = ScheduleEntry.get(Application.getDbHandler(), scheduleId);

			// Read-only mode: the client, date, time, repeat and note controls are disabled, the
			// delete button is hidden and no check listener is attached, so the checkbox state
			// only shows the stored value.
			if (!repsCanEdit) {
				actvClientName.setEnabled(false);
				actvClientName.setFocusable(false);
				tvDate.setEnabled(false);
				cbSpecifyTime.setEnabled(false);
				tvVisitTime.setTextColor(getResources().getColor(R.color.gray1));

				// All-day entries have no stored time to show, so the current time is displayed as
				// a placeholder.
				if (scheduleEntryFromCalendar.isAllDay()) {
					cbSpecifyTime.setChecked(false);
					tvTime.setText(DateTimeUtil.getSystemTimeFromDate(currentCalendarInstance.getTime()));
				} else {
					tvTime.setText(DateTimeUtil.getSystemTimeFromDate(scheduleEntryFromCalendar.getTime()));
					cbSpecifyTime.setChecked(true);
				}

				tvTime.setEnabled(false);
				spinnerRepeat.setEnabled(false);
				etNote.setEnabled(false);
				btnDelete.setVisibility(View.GONE);
			} else {
				// The listener is attached before setChecked(true) in the timed branch, so a
				// change to checked enables the time field and colours it turqouise. The all-day
				// branch disables and greys the field itself.
				cbSpecifyTime.setOnCheckedChangeListener(checkListener);

				if (scheduleEntryFromCalendar.isAllDay()) {
					cbSpecifyTime.setChecked(false);
					tvTime.setText(DateTimeUtil.getSystemTimeFromDate(currentCalendarInstance.getTime()));
					tvVisitTime.setTextColor(getResources().getColor(R.color.gray1));
					tvTime.setEnabled(false);
				} else {
					tvTime.setText(DateTimeUtil.getSystemTimeFromDate(scheduleEntryFromCalendar.getTime()));
					cbSpecifyTime.setChecked(true);
				}
			}

			// The spinner position equals the stored interval, e.g. an entry repeating every 2
			// weeks selects index 2, which is the two-week item.
			if (scheduleEntryFromCalendar.getRecurringPeriod() != ScheduleEntry.RecurringPeriod.none) {
				spinnerRepeat.setSelection(scheduleEntryFromCalendar.getRecurringInterval());
				isRecurring = true;
			} else {
				spinnerRepeat.setSelection(0);
			}

			etNote.setText(scheduleEntryFromCalendar.getNote());

			// Puts the cursor after the existing note text.
			if (scheduleEntryFromCalendar.getNote() != null) {
				etNote.setSelection(scheduleEntryFromCalendar.getNote().length());
			}
		}

		// Both new and edited entries show the caller's selected date, not the stored begin date.
		tvDate.setText(selectedDate);

		// make layout hide keyboard on start
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Reset after setup so that only saveAndReturn can mark the location as changed.
		isLocationChanged = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("scheduleId", scheduleId);
		outState.putString("locationId", locationId);
		outState.putString("selectedDate", selectedDate);
		outState.putBoolean("isNewPlan", isNewVisit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (repsCanEdit) {
			menu.add(0, MENU_SAVE, 0, getString(R.string.edit_schedule_save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			saveAndReturn();
			break;
		case android.R.id.home:
			Intent returnIntent = new Intent();
			// cancel was clicked
			returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(DateTimeUtil.getDateFromString(selectedDate)));
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;

	}

	/**
	 * With no focused view there is no window token to pass to the input method manager, so the
	 * window soft-input mode is used instead.
	 */
	private void hideKeyboard() {
		if (getCurrentFocus() == null) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Handles picking a suggestion from the client autocomplete: it shows the customer name, moves
	 * focus away and records the chosen id in the tag.
	 */
	private final AdapterView.OnItemClickListener itemSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Lokacija selectedLokacija = (Lokacija) adapterView.getItemAtPosition(position);

			actvClientName.setText(selectedLokacija.nazivKupac);
			// Moves focus to etForFocus so the client field no longer has focus, and hideKeyboard
			// then works on that view's window.
			etForFocus.requestFocus();
			hideKeyboard();
			// The id is read from the tv_id_of_client view in the clicked row. It is set after
			// setText because the text watcher clears the tag while the field has focus; reversing
			// the order would lose the id.
			actvClientName.setTag(((TextView) view.findViewById(R.id.tv_id_of_client)).getText().toString());
		};
	};

	// called from the save menu item
	private void saveAndReturn() {
		// user has clicked on done; get date and time from layout and start
		// editMode dialog if necessary
		// if empty client
		ScheduleEntry se;
		// Save handler for the menu item. It validates the client, then either saves a new entry,
		// saves a one-off edit directly, or asks via dialog how a recurring edit applies. An empty
		// client field or a missing tag shows the same toast and saves nothing.
		if (actvClientName.getText().toString().length() < 1) {
			Toast.makeText(getApplicationContext(), getString(R.string.schedule_event_missing_client), Toast.LENGTH_SHORT).show();
		} else {
			// do not let user set client name as empty string
			if (!StringUtil.isNullOrEmpty(locationId)) {
				// With an existing location the tag must still hold an id. A different id flags a
				// location change, e.g. locationId "A" and tag "B" make the later writes use "B".
				locationChangedId = (String) actvClientName.getTag();
				if (StringUtil.isNullOrEmpty(locationChangedId)) {
					Toast.makeText(getApplicationContext(), getString(R.string.schedule_event_missing_client), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!(locationId.equals(locationChangedId))) {
					isLocationChanged = true;
				}
			} else {
				// Without a starting location the chosen id becomes locationId itself, so
				// isLocationChanged stays false and new entries use locationId.
				locationId = (String) actvClientName.getTag();
				if (StringUtil.isNullOrEmpty(locationId)) {
					Toast.makeText(getApplicationContext(), getString(R.string.schedule_event_missing_client), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			// new entry
			if (isNewVisit) {
				// The begin date comes from the date field, which may differ from selectedDate
				// when the user picked another date.
				Date startDate = DateTimeUtil.getDateFromString(tvDate.getText().toString());

				if (isLocationChanged) {
					se = new ScheduleEntry(locationChangedId, DateTimeUtil.getDate(startDate));
				} else {
					se = new ScheduleEntry(locationId, DateTimeUtil.getDate(startDate));
				}

				// Fills recurrence, time, note, user and active flag from the layout before the
				// status is set and the entry is saved.
				fillNewScheduleEntryWithDataFromLayout(se);

				se.setStatus(1);
				se.save(Application.getDbHandler());
				// Starts the integration sync service
				StartServerWriteService();

				Intent returnIntent = new Intent();
				Bundle bundle = new Bundle();
				// need to return the selected date for view pager to be reset
				bundle.putInt("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(DateTimeUtil.getDate(se.getIntDateBegin())));
				bundle.putString("newScheduleId", se.id);
				returnIntent.putExtras(bundle);

				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				// existing entry
				// check is entry "recurring?"
				if (isRecurring) {
					// display dialog to change only this entry or all future entries
					DialogFragmentStyled.newInstance(R.style.Theme_Turqouise).setTitleText(getString(R.string.edit_schedule_editing_item))
							.setMessageText(getString(R.string.edit_schedule_apply_changes)).setOkButtonText(getString(R.string.edit_schedule_this_date_only))
							.setNoButtonText(getString(R.string.edit_schedule_all_future_dates)).setCancelButtonText(getString(R.string.cancel)).show(getFragmentManager(), EDITING_SCHEDULE);

					// Nothing is saved yet: OK ("this date only") continues in
					// onDialogPositiveClick, No ("all future dates") in onDialogNegativeClick and
					// Cancel in onDialogCancel, each selected by the EDITING_SCHEDULE tag.
					return;
				} else {

					// not a recurring event

					if (isLocationChanged) {
						// location changed: deactivate this entry and add a
						// new one
						Date date = DateTimeUtil.getDateFromString(selectedDate);
						// A changed client on a one-off entry is not edited in place: the old
						// entry is saved inactive and a new entry is built for locationChangedId
						// from the date field and layout values.
						scheduleEntryFromCalendar.setActive(false);
						scheduleEntryFromCalendar.setStatus(1);
						scheduleEntryFromCalendar.save(Application.getDbHandler());
						ScheduleEntry scheduleEntry = new ScheduleEntry(locationChangedId, DateTimeUtil.getDate(DateTimeUtil.getDateFromString(tvDate.getText().toString())));
						fillNewScheduleEntryWithDataFromLayout(scheduleEntry);
						scheduleEntry.setStatus(1);
						scheduleEntry.save(Application.getDbHandler());
					} else {
						// Same client: the loaded entry is updated from the layout and saved under
						// its existing id.
						fillCalendarScheduleEntryWithDataFromLayout(scheduleEntryFromCalendar);
						scheduleEntryFromCalendar.setStatus(1);
						scheduleEntryFromCalendar.save(Application.getDbHandler());
					}
					// Starts the integration sync service
					StartServerWriteService();

					// finish and return to previous activity
					Intent returnIntent = new Intent();
					// Carries the id of the loaded entry in both branches; returnedDay is taken
					// from that entry's begin date.
					returnIntent.putExtra("originalScheduleId", scheduleEntryFromCalendar.id);
					// need to return the selecteddate for view pager to be
					// reset
					returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(DateTimeUtil.getDate(scheduleEntryFromCalendar.getIntDateBegin())));

					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		}
	}

	// ============================== Listeners
	// ===================================
	private final AdapterView.OnItemSelectedListener itemRecurringSelectedListener = new AdapterView.OnItemSelectedListener() {

		// Starts true so the spinner's first selection callback, fired when the adapter is set in
		// onCreate, is ignored; every later callback sets the selection to the reported position.
		private boolean activityOnCreateFirstTime = true;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (!activityOnCreateFirstTime) {
				spinnerRepeat.setSelection(position);
			}
			activityOnCreateFirstTime = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecked means all-day, so the time field is disabled and greyed; checked enables
			// it and colours both labels turqouise.
			if (!isChecked) {
				tvTime.setEnabled(false);
				tvTime.setTextColor(getResources().getColor(R.color.gray1));
				tvVisitTime.setTextColor(getResources().getColor(R.color.gray1));
			} else {
				tvTime.setTextColor(getResources().getColor(R.color.turqouise));
				tvVisitTime.setTextColor(getResources().getColor(R.color.turqouise));
				tvTime.setEnabled(true);
			}
		}
	};

	private final View.OnClickListener deleteEntryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Recurring entries get a three-way dialog tagged DELETE_SCHEDULE_RECURRING (this date
			// only, all future dates, cancel); one-off entries get a yes/no dialog tagged
			// DELETE_SCHEDULE_ONE_TIME whose "no" branch does nothing.
			if (isRecurring) {
				// Alert Dialog
				DialogFragmentStyled.newInstance(R.style.Theme_Turqouise).setTitleText(getString(R.string.edit_schedule_delete_recurring_event))
						.setMessageText(getString(R.string.edit_schedule_apply_changes)).setOkButtonText(getString(R.string.edit_schedule_this_date_only))
						.setNoButtonText(getString(R.string.edit_schedule_all_future_dates)).setCancelButtonText(getString(R.string.cancel))
						.show(getFragmentManager(), DELETE_SCHEDULE_RECURRING);

			} else {
				// editMode one time delete
				// display dialog to prompt confirm
				DialogFragmentStyled.newInstance(R.style.Theme_Turqouise).setTitleText(getString(R.string.edit_schedule_delete_one_time))
						.setMessageText(getString(R.string.edit_schedule_delete_question)).setOkButtonText(getString(R.string.yes)).setNoButtonText(getString(R.string.no))
						.show(getFragmentManager(), DELETE_SCHEDULE_ONE_TIME);
			}
		}
	};

	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Calendar.getInstance keeps the current time of day, but only the date is formatted
			// into tvDate. monthOfYear uses the same zero-based months as Calendar.MONTH, so it is
			// passed through unchanged.
			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			tvDate.setText(DateTimeUtil.getSystemDateFromDate(calendar.getTime()));
		}
	};

	private final TimePickerDialog.OnTimeSetListener timeEndSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The year, month and day of 0 only give a valid Date to format; only the hour and
			// minute reach tvTime.
			tvTime.setText(DateTimeUtil.getSystemTimeFromDate(new GregorianCalendar(0, 0, 0, hourOfDay, minute).getTime()));
		}
	};

	// ========================================== SOME MTHODS
	// ============================================

	/**
	 * Update the scheduleEntry with data from the layout.
	 * 
	 * @param se
	 *            The ScheduleEntry object
	 */
	private void fillNewScheduleEntryWithDataFromLayout(ScheduleEntry se) {
		// set schedule entry object parameters
		se.setMobileUserId(Application.getPutnikId(Application.getDbHandler()));
		// Position 0 gives a one-off entry and any other position a weekly entry with interval
		// equal to the position, e.g. position 3 becomes week with interval 3.
		se.setRecurringPeriod(spinnerRepeat.getSelectedItemPosition() == 0 ? ScheduleEntry.RecurringPeriod.none : ScheduleEntry.RecurringPeriod.week);

		if (se.getRecurringPeriod() == ScheduleEntry.RecurringPeriod.week) {
			se.setRecurringInterval(spinnerRepeat.getSelectedItemPosition());
		} else {
			// if recurring is NONE for single entries end date = begin date +
			// 1day
			Calendar calendar = Calendar.getInstance();
			// One-off entries end one day after they begin; Calendar rolls over month ends, so a
			// begin on the 31st of a month ends on the 1st of the next. The end date of weekly
			// entries is not set here.
			calendar.setTime(DateTimeUtil.getDate(se.getIntDateBegin()));
			calendar.add(Calendar.DAY_OF_MONTH, 1);

			se.setIntDateEnd(DateTimeUtil.getDate(calendar.getTime()));
		}

		// An unchecked box makes the entry all-day; otherwise the time is parsed from the time
		// field's text.
		if (!cbSpecifyTime.isChecked()) {
			se.setAllDay();
		} else {
			Date timeDate = DateTimeUtil.getTimeFromString(tvTime.getText().toString());
			se.setTime(timeDate);
		}

		// we don't have limit in length of a NOTE
		if (!etNote.getText().toString().isEmpty()) {
			// An empty note is stored as null rather than an empty string.
			se.setNote(etNote.getText().toString());
		} else {
			se.setNote(null);
		}

		// Marks the entry active; the deactivate-and-replace paths rely on this so the replacement
		// is visible while the old entry is inactive.
		se.setActive(true);
	}

	/**
	 * Update the scheduleEntry from calendar with data from the layout.
	 * 
	 * @param se
	 *            The ScheduleEntry object from the calendar
	 */
	private void fillCalendarScheduleEntryWithDataFromLayout(ScheduleEntry se) {
		// check if time changed
		if (se.isAllDay() == cbSpecifyTime.isChecked()) {
			// Equal values mean the timing mode switched: an all-day entry that now has the box
			// checked gets a time, and a timed entry that is now unchecked becomes all-day. When
			// the mode stays the same, only a timed entry is updated with the time field; an
			// all-day entry is left alone.
			if (!cbSpecifyTime.isChecked()) {
				se.setAllDay();
			} else {
				Date timeDate = DateTimeUtil.getTimeFromString(tvTime.getText().toString());
				se.setTime(timeDate);
			}
		} else {
			if (cbSpecifyTime.isChecked()) {
				se.setTime(DateTimeUtil.getTimeFromString(tvTime.getText().toString()));
			}
		}

		// check if date has changed
		Date date = DateTimeUtil.getDateFromString(tvDate.getText().toString());
		// The begin date is replaced only when the date field's value differs from the stored
		// begin date.
		if (se.getIntDateBegin() != DateTimeUtil.getDate(date)) {
			se.setIntDateBegin(DateTimeUtil.getDate(date));
		}

		// check if recurring period has changed
		if (se.getRecurringPeriod() == ScheduleEntry.RecurringPeriod.none) {
			// A one-off entry that now has a spinner position other than 0 becomes weekly with
			// that interval, and its end date is set to 0.
			if (spinnerRepeat.getSelectedItemPosition() != 0) {
				se.setRecurringInterval(spinnerRepeat.getSelectedItemPosition());
				se.setRecurringPeriod(ScheduleEntry.RecurringPeriod.week);
				se.setIntDateEnd(0);
			}
		} else {
			// A recurring entry changes only when the spinner differs from its interval. Position
			// 0 makes it one-off with interval 0 and leaves the end date as is; any other position
			// sets weekly, the new interval and end date 0, e.g. stored 2 and spinner 4 gives
			// interval 4.
			if (!(se.getRecurringInterval() == spinnerRepeat.getSelectedItemPosition())) {
				int currentPosition = spinnerRepeat.getSelectedItemPosition();
				if (currentPosition == 0) {
					se.setRecurringPeriod(ScheduleEntry.RecurringPeriod.none);
					se.setRecurringInterval(0);
				} else {
					se.setRecurringPeriod(ScheduleEntry.RecurringPeriod.week);
					se.setRecurringInterval(currentPosition);
					se.setIntDateEnd(0);
				}
			}
		}

		// we don't have limit in length of a NOTE
		if (!etNote.getText().toString().isEmpty()) {
			// The note is handled as for new entries, with an empty note stored as null.
			se.setNote(etNote.getText().toString());
		} else {
			se.setNote(null);
		}
	}

	/**
	 * Sets the activity result to cancel when the user presses the back button
	 * on the device.
	 */
	@Override
	public void onBackPressed() {
		// returnedDay comes from selectedDate, so a date picked but not saved does not move the
		// caller's view.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(DateTimeUtil.getDateFromString(selectedDate)));
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	// ============================= DIALOG FRAGMENT INTERFACE IMPLEMENTATION
	// ===================================
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {

		// "This date only" for an edit keeps the series and skips this occurrence: an exception
		// for selectedDate is saved on the loaded entry, then a separate one-off entry is built
		// from the layout.
		if (EDITING_SCHEDULE.equals(dialog.getTag())) {

			// edit occurance
			// create new schedule entry one time
			// edit master schedule entry and add new one time entry
			Date date = DateTimeUtil.getDateFromString(selectedDate);
			// edit master schedule entry, exception
			ScheduleException seexcep = new ScheduleException(scheduleEntryFromCalendar.id, DateTimeUtil.getDate(date));
			// The exception is saved before the replacement entry, and both are written before the
			// sync service starts.
			seexcep.setStatus(1);
			seexcep.save(Application.getDbHandler());

			ScheduleEntry se;
			Date startDate = DateTimeUtil.getDateFromString(tvDate.getText().toString());
			if (isLocationChanged) {
				se = new ScheduleEntry(locationChangedId, DateTimeUtil.getDate(startDate));
			} else {
				se = new ScheduleEntry(locationId, DateTimeUtil.getDate(startDate));
			}

			// The layout may ask for a weekly repeat, but the lines below force the replacement to
			// a one-off entry ending one day after its begin date.
			fillNewScheduleEntryWithDataFromLayout(se);

			// set se to one time
			se.setRecurringPeriod(ScheduleEntry.RecurringPeriod.none);
			se.setRecurringInterval(0);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateTimeUtil.getDate(se.getIntDateBegin()));
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			se.setIntDateEnd(DateTimeUtil.getDate(calendar.getTime()));
			se.setStatus(1);
			se.save(Application.getDbHandler());

			// Starts the integration sync service
			StartServerWriteService();

			Intent returnIntent = new Intent();
			Bundle bundle = new Bundle();
			// Edit mode 1 plus both ids let the caller tell the occurrence replacement apart from
			// edit modes 2 and 3 sent by onDialogNegativeClick.
			bundle.putInt("editEventMode", 1);
			bundle.putString("originalScheduleId", scheduleEntryFromCalendar.id);
			bundle.putString("newScheduleId", se.id);

			// returning date that was for schedule entry ID that was edited
			returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(date));
			returnIntent.putExtras(bundle);
			setResult(RESULT_OK, returnIntent);

			finish();
		} else if (DELETE_SCHEDULE_RECURRING.equals(dialog.getTag())) {
			// Deleting one occurrence of a series only adds an exception for selectedDate; the
			// series entry itself is not changed.
			Date date = DateTimeUtil.getDateFromString(selectedDate);
			// delete just this occurrence
			// just add exception to master schedule entry
			ScheduleException seexcep = new ScheduleException(scheduleEntryFromCalendar.id, DateTimeUtil.getDate(date));
			seexcep.setStatus(1);
			seexcep.save(Application.getDbHandler());

			// Starts the integration sync service
			StartServerWriteService();

			// return schedule entry ID
			Intent returnIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("deleteEventMode", 2);
			bundle.putString("originalScheduleId", scheduleEntryFromCalendar.id);
			// returning date that was for schedule entry ID that was deleted
			returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(date));
			returnIntent.putExtras(bundle);
			setResult(RESULT_OK, returnIntent);

			finish();
		} else if (DELETE_SCHEDULE_ONE_TIME.equals(dialog.getTag())) {
			// delete one time
			Date date = DateTimeUtil.getDateFromString(selectedDate);

			// just set this MasterScheduleEntry to inactive
			scheduleEntryFromCalendar.setActive(false);
			// A one-off entry is deleted by saving it inactive under its existing id; the result
			// carries delete mode 1.
			scheduleEntryFromCalendar.setStatus(1);
			scheduleEntryFromCalendar.save(Application.getDbHandler());

			// Starts the integration sync service
			StartServerWriteService();

			// return schedule date
			Intent returnIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("deleteEventMode", 1);
			bundle.putString("originalScheduleId", scheduleEntryFromCalendar.id);
			// returning date that was for schedule entry ID that was deleted
			returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(date));
			returnIntent.putExtras(bundle);
			setResult(RESULT_OK, returnIntent);
			finish();
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// "All future dates" for an edit. When selectedDate is the series' begin date the whole
		// series is edited in place, or replaced by a new entry when the client changed. Otherwise
		// the series is split at selectedDate.
		if (EDITING_SCHEDULE.equals(dialog.getTag())) {
			// only edit "single occurance" if it is the first date
			Date date = DateTimeUtil.getDateFromString(selectedDate);
			// The begin date is compared with the int form of selectedDate; equal values mean the
			// user opened the first occurrence.
			if (scheduleEntryFromCalendar.getIntDateBegin() == DateTimeUtil.getDate(date)) {

				if (isLocationChanged) {
					// location changed: deactivate this entry and add a new
					// one

					scheduleEntryFromCalendar.setActive(false);
					scheduleEntryFromCalendar.setStatus(1);
					scheduleEntryFromCalendar.save(Application.getDbHandler());

					ScheduleEntry se = new ScheduleEntry(locationChangedId, DateTimeUtil.getDate(DateTimeUtil.getDateFromString(tvDate.getText().toString())));
					fillNewScheduleEntryWithDataFromLayout(se);
					se.setStatus(1);
					se.save(Application.getDbHandler());
				} else {
					fillCalendarScheduleEntryWithDataFromLayout(scheduleEntryFromCalendar);
					scheduleEntryFromCalendar.setStatus(1);
					scheduleEntryFromCalendar.save(Application.getDbHandler());
				}
				// Starts the integration sync service
				StartServerWriteService();

				Intent returnIntent = new Intent();

				// return schedule entry ID
				returnIntent.putExtra("editEventMode", 2);
				// The extras go straight onto the intent rather than through a bundle; the caller
				// reads edit mode 2 and the original id either way.
				returnIntent.putExtra("originalScheduleId", scheduleEntryFromCalendar.id);

				// need to return the selecteddate for view pager to be reset
				returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(DateTimeUtil.getDate(scheduleEntryFromCalendar.getIntDateBegin())));

				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				// 'ALL' for NOT first date = end this entry before the selected
				// date; leave past dates.
				// set rec end period instead of deletion
				if (date == null) {
					return;
				}

				// A null date returns above without saving or finishing. Otherwise the old series
				// gets its end date one interval before selectedDate, e.g. selectedDate the 15th
				// with an interval of 2 gives an end date of the 1st, 14 days earlier.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_MONTH, -scheduleEntryFromCalendar.getRecurringInterval() * 7);
				scheduleEntryFromCalendar.setIntDateEnd(DateTimeUtil.getDate(calendar.getTime()));
				scheduleEntryFromCalendar.setStatus(1);
				scheduleEntryFromCalendar.save(Application.getDbHandler());

				// update master schedule entry with end date and create new one
				// starting at selected date with new layout parameters
				ScheduleEntry se;
				// The continuation starts at the date field's value and keeps the layout's
				// recurrence, so the spinner decides whether it repeats.
				Date startDate = DateTimeUtil.getDateFromString(tvDate.getText().toString());
				if (isLocationChanged) {
					se = new ScheduleEntry(locationChangedId, DateTimeUtil.getDate(startDate));
				} else {
					se = new ScheduleEntry(locationId, DateTimeUtil.getDate(startDate));
				}

				fillNewScheduleEntryWithDataFromLayout(se);

				se.setStatus(1);
				se.save(Application.getDbHandler());

				// Starts the integration sync service
				StartServerWriteService();

				Intent returnIntent = new Intent();
				// Edit mode 3 returns both the shortened series id and the new entry id.
				returnIntent.putExtra("editEventMode", 3);
				returnIntent.putExtra("originalScheduleId", scheduleEntryFromCalendar.id);
				returnIntent.putExtra("newScheduleId", se.id);
				// returning date that was for schedule entry ID that was edited
				returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(date));
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		} else if (DELETE_SCHEDULE_RECURRING.equals(dialog.getTag())) {
			// mark master schedule entry to recurring end date as selected date
			// or if selected date is master schedule begin then set inactive
			Date date = DateTimeUtil.getDateFromString(selectedDate);
			// Deleting from the first occurrence deactivates the whole series; from a later
			// occurrence the end date is moved to one interval before selectedDate, as in the
			// split above. A null date leaves without saving.
			if (scheduleEntryFromCalendar.getIntDateBegin() == DateTimeUtil.getDate(date)) {
				scheduleEntryFromCalendar.setActive(false);
			} else {
				if (date == null) {
					return;
				}

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_MONTH, -scheduleEntryFromCalendar.getRecurringInterval() * 7);
				scheduleEntryFromCalendar.setIntDateEnd(DateTimeUtil.getDate(calendar.getTime()));
			}

			scheduleEntryFromCalendar.setStatus(1);
			scheduleEntryFromCalendar.save(Application.getDbHandler());

			// Starts the integration sync service
			StartServerWriteService();

			Intent returnIntent = new Intent();
			Bundle bundle = new Bundle();
			// Delete mode 3 marks the caller's result for an "all future dates" deletion, as
			// opposed to mode 2 for one occurrence and mode 1 for a one-off entry.
			bundle.putInt("deleteEventMode", 3);
			bundle.putString("originalScheduleId", scheduleEntryFromCalendar.id);
			// returning date that was for schedule entry ID that was deleted
			returnIntent.putExtra("returnedDay", DateTimeUtil.getDayOfMonthDayFromDate(date));
			returnIntent.putExtras(bundle);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else if (DELETE_SCHEDULE_ONE_TIME.equals(dialog.getTag())) {

		}
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		// Cancelling the recurring-edit question does nothing, so the activity stays open with the
		// unsaved layout values.
		if (EDITING_SCHEDULE.equals(dialog.getTag())) {
			// cancel editing a recurring event

		}
	}

	/**
	 * Convinience method for starting the sync service to write new data to
	 * server.
	 */
	private void StartServerWriteService() {
		// Starts the integration sync service

		ServiceStarter starter = new ServiceStarter(this);
		// A new ServiceStarter is made for each call, after the database save on every write path.
		starter.startWriteSync();
	}
}
