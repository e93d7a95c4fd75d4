/*
 * Edits one DokumentStavkaSlijednost entry of a document line and writes every change straight
 * back into that same object, mItem. onCreate loads the entry by the IDs in the arguments or saved
 * state, and onCreateView fills the form from it. Text and spinner listeners then call
 * somethingChanged, which copies the form back into mItem. Dates skip readItems: touching a date
 * field opens DatePickerDialogFragment, and onDialogPositiveClick stores the picked date according
 * to the dialog's tag. The mInTransition flag is shared by setupItems, somethingChanged and
 * onDialogPositiveClick, so view updates made by the code itself are not read back.
 */
package com.brabetix.android.ui.order.tracking;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.core.entity.extended.DokumentStavka;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.OnItemSelectedListenerWrapper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.dialog.DatePickerDialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class ArticleTrackingFragment extends Fragment implements IDialogFragmentListener {
	/**
	 * The picker is shown under one of these two tags, and onDialogPositiveClick compares
	 * dialog.getTag() against them to decide which date field and which mItem date receive the
	 * value.
	 */
	private static final String TAG_DATE_M = "dateDialogM";
	private static final String TAG_DATE_E = "dateDialogE";
	
	private DokumentStavkaSlijednost mItem;
	private Bundle mInitData;
	private Dokument mDokument;
	
	/**
	 * While true, somethingChanged returns without reading, so listener callbacks fired while
	 * setupItems fills the views do not copy half-filled fields into mItem.
	 */
	private boolean mInTransition = false;
	
	/**
	 * A spinner selection counts as an edit, like typing. It is attached through
	 * OnItemSelectedListenerWrapper in setupListeners.
	 */
	private final AdapterView.OnItemSelectedListener mSpinListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			somethingChanged();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	/**
	 * Only the release (ACTION_UP) opens the picker and consumes the event; down and move events
	 * return false, so the view handles them as usual.
	 */
	private final View.OnTouchListener mDateTouchedM = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP)
				setDatepickerDialog(TAG_DATE_M, v);
			else
				return false;
					
			return true;
		}
	};
	
	/**
	 * Same as mDateTouchedM, but the picker is tagged TAG_DATE_E, so the result lands in
	 * datumIsteka.
	 */
	private final View.OnTouchListener mDateTouchedE = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP)
				setDatepickerDialog(TAG_DATE_E, v);
			else
				return false;
					
			return true;
		}
	};
	
	
	/**
	 * The bundle must carry DokumentId, DokumentStavkaId and DokumentStavkaSlijednostId, which
	 * loadData reads.
	 */
	public static ArticleTrackingFragment getInstance(Bundle b) {
		ArticleTrackingFragment fragment = new ArticleTrackingFragment();
		fragment.setArguments(b);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The saved bundle holds the same IDs because onSaveInstanceState copies mInitData into
		// it, so the entry is reloaded by ID rather than restored from field values.
		if (savedInstanceState != null) {
			// Restore Instance State here
			mInitData = (Bundle) savedInstanceState.clone();
		} else {
			mInitData = getArguments();
		}
		
		loadData();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the ID bundle is saved. Edits already made live in mItem, not in the bundle.
		outState.putAll(mInitData);
		super.onSaveInstanceState(outState);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setUserVisibleHint(true);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mItem is already loaded here, because onCreate (which calls loadData) runs before
		// onCreateView.
		View rootView = inflater.inflate(R.layout.article_tracking_detail, container, false);
		setupItems(rootView, mItem);
		setupListeners(rootView);
		
		return rootView;
	}
	
	/**
	 * With a null item, the form is cleared, the spinner gets an empty list, and the date touch
	 * listeners are removed, so no picker can open.
	 */
	private void setupItems(View rootView, DokumentStavkaSlijednost item) {
		mInTransition = true;
		
		// Date fields take no typed input; their text is set only from mItem or from the picker
		// result.
		ViewHelper.disableInput(rootView, R.id.textDateM);
		ViewHelper.disableInput(rootView, R.id.textDateE);
		
		if(item != null) {
			ArrayList<BasicListView> actionList = ConfigHelper.getTrackingAction();
			// getItemWithId preselects the action whose id equals item.akcija, ignoring case. If
			// nothing matches, it passes null.
			ViewHelper.setSpinnerList(rootView, R.id.spinnerAction, getActivity(), actionList, getItemWithId(actionList, item.akcija));
			ViewHelper.setInteger(rootView, R.id.textQuantity, item.kolicina);
			ViewHelper.setText(rootView, R.id.textLOT, item.LOT);
			ViewHelper.setText(rootView, R.id.textDescription, item.opis);
			ViewHelper.setTextDate(rootView, R.id.textDateM, item.datumProizvodnje);
			ViewHelper.setTextDate(rootView, R.id.textDateE, item.datumIsteka);
			ViewHelper.setOnTouchListener(rootView, R.id.textDateM, mDateTouchedM);
			ViewHelper.setOnTouchListener(rootView, R.id.textDateE, mDateTouchedE);
		} else {
			ViewHelper.setSpinnerList(rootView, R.id.spinnerAction, getActivity(), new ArrayList<BasicListView>(), null);
			ViewHelper.setInteger(rootView, R.id.textQuantity, null);
			ViewHelper.setText(rootView, R.id.textLOT, null);
			ViewHelper.setText(rootView, R.id.textDescription, null);
			ViewHelper.setText(rootView, R.id.textDateM, null);
			ViewHelper.setText(rootView, R.id.textDateE, null);
			ViewHelper.setOnTouchListener(rootView, R.id.textDateM, null);
			ViewHelper.setOnTouchListener(rootView, R.id.textDateE, null);
		}
		
		mInTransition = false;
	}
	
	/**
	 * Returns the same object it was given. If the spinner has no selection, akcija keeps its
	 * previous value.
	 */
	private DokumentStavkaSlijednost readItems(View rootView, DokumentStavkaSlijednost item) {
		item.kolicina = ViewHelper.getInteger(rootView, R.id.textQuantity);
		Spinner spin = (Spinner)rootView.findViewById(R.id.spinnerAction);
		BasicListView selected = (BasicListView)spin.getSelectedItem();
		if(selected != null)
			item.akcija = selected.id;
		item.LOT = ViewHelper.getText(rootView, R.id.textLOT);
		item.opis = ViewHelper.getText(rootView, R.id.textDescription);
		// Datumi se postavljaju kroz dijalog, ne citaju se ovdje
		
		return item;
	}	
	
	// ------ Akcije I/O --------------
	private void loadData() {
		mDokument = Dokument.get(Application.getDbHandler(), mInitData.getString("DokumentId"));
		DokumentStavka stavka = mDokument.getDokumentStavka(mInitData.getString("DokumentStavkaId"));
		// A line with no entries gets an empty list before the entry lookup runs on it.
		if(stavka.slijednost == null) {
			stavka.slijednost = new ArrayList<DokumentStavkaSlijednost>();
		}
		mItem = stavka.getDokumentStavkaSlijednost(mInitData.getString("DokumentStavkaSlijednostId"));
	}
	
	// ------ Listeners --------------
	private void setupListeners(View rootView) {
		// One watcher serves all three fields, so any keystroke re-reads every field, not just the
		// one edited.
		GenericTextWatcher watcher = new GenericTextWatcher();
		ViewHelper.addTextWatcher(rootView, R.id.textQuantity, watcher);
		ViewHelper.addTextWatcher(rootView, R.id.textDescription, watcher);
		ViewHelper.addTextWatcher(rootView, R.id.textLOT, watcher);
		
		Spinner spin = (Spinner)rootView.findViewById(R.id.spinnerAction);
		spin.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(mSpinListener, spin.getSelectedItemPosition()));
	}
	
	/**
	 * Sets the flag itself before reading, so a listener fired during the read cannot start a
	 * second read.
	 */
	private void somethingChanged() {
		if(mInTransition == false) {
			mInTransition = true;
			
			// Any exception from readItems, for example when mItem is null or getView() returns
			// null, is printed and dropped. That edit is then not stored, but the app does not
			// crash.
			try {
				readItems(getView(), mItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mInTransition = false;
		}
	}
		
	/**
	 * Linear search that returns the first entry whose id equals id, ignoring case. For example,
	 * "abc" matches an entry with id "ABC". A null id or no match returns null.
	 */
	private BasicListView getItemWithId(ArrayList<BasicListView> list, String id) {
		BasicListView item = null;
		for (BasicListView basicListView : list) {
			if (id != null && id.equalsIgnoreCase(basicListView.id)) {
				item = basicListView;
				break;
			}
		}
		
		return item;
	}
	
	// Classes
	private class GenericTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			somethingChanged();
		}
	}
	
	private void setDatepickerDialog(String dateTag, View v) {
		Date d = null;	
		try {
			// Parses the field's current text with the default-locale date format. Empty or
			// unparsable text throws ParseException, leaving d null, and the picker still opens
			// with null.
			d = DateFormat.getDateInstance().parse(EditText.class.cast(v).getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		DialogFragment fragment = DatePickerDialogFragment.getInstance(d, this);
		fragment.show(getFragmentManager(), dateTag);	
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Flag is set so the setTextDate calls below are not read back. The date itself goes
		// straight into mItem, because readItems never reads date fields.
		mInTransition = true;		
		DatePickerDialogFragment d = DatePickerDialogFragment.class.cast(dialog);
		
		if (TAG_DATE_M.equals(dialog.getTag())) {
			mItem.datumProizvodnje = d.date;
			ViewHelper.setTextDate(getView(), R.id.textDateM, d.date);
		} else if (TAG_DATE_E.equals(dialog.getTag())) {
			mItem.datumIsteka = d.date;
			ViewHelper.setTextDate(getView(), R.id.textDateE, d.date);
		}

		mInTransition = false;
		// Runs after the flag is cleared, so the other fields are re-read too. A dialog with an
		// unknown tag changes no date but still triggers this.
		somethingChanged();
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}
	
	@Override
	public void onDialogCancel(DialogFragment dialog) {
	}
}
