/*
 * Shows a multi-choice list of product names and, on OK, passes the checked products and an
 * identifier to an IMultipleSelection listener. The options, listener and identifier are set
 * through the setters before the dialog is shown. onCreateDialog needs mOptions and allocates a
 * fresh all-false selection array of the same size, which the item listener updates as boxes are
 * checked.
 */
package com.brabetix.android.ui.form;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.interfaces.IMultipleSelection;

import java.util.ArrayList;

public class ProductListDialogFragment extends DialogFragment {

	/**
	 * Parallel to mOptions: entry i is true when item i is checked.
	 */
	private boolean[] mSelections;
	private IMultipleSelection mListener;
	private ArrayList<BasicListView> mOptions;
	private Object mIdentifier;
	
	public boolean[] getmSelections() {
		return mSelections;
	}

	public void setmSelections(boolean[] mSelections) {
		this.mSelections = mSelections;
	}

	public IMultipleSelection getmListener() {
		return mListener;
	}

	public void setmListener(IMultipleSelection mListener) {
		this.mListener = mListener;
	}

	public ArrayList<BasicListView> getmOptions() {
		return mOptions;
	}

	public void setmOptions(ArrayList<BasicListView> mOptions) {
		this.mOptions = mOptions;
	}

	public Object getmIdentifier() {
		return mIdentifier;
	}

	public void setmIdentifier(Object mIdentifier) {
		this.mIdentifier = mIdentifier;
	}

	public static ProductListDialogFragment newInstance() {
		
		return new ProductListDialogFragment();
	}
	
	/** Gets called when the 'OK' button is pressed; passes the checked items to the listener. */
	private DialogInterface.OnClickListener mConfirmSelectionListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case Dialog.BUTTON_POSITIVE:
				// Walks backwards so removing index i does not shift indices still to be visited;
				// for example, options A, B, C with selections true, false, true become A, C. The
				// list set through setmOptions is itself shortened before it reaches the listener.
				for(int i = mOptions.size()-1; i >= 0; i--) {
					// removing unchecked items
					if(mSelections[i] != true) {mOptions.remove(i);}
				}
				mListener.multipleResult(mOptions, mIdentifier);
				break;
				
			default:
			}
		}
	};

	/** A listener that handles and marks the clicks in the multiple selection list items. */
	private DialogInterface.OnMultiChoiceClickListener mSelectedListener = new DialogInterface.OnMultiChoiceClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			mSelections[which] = isChecked;
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A retained instance keeps the fields across configuration changes; onDestroyView clears
		// the dismiss message so the retained dialog is not dismissed when its view is destroyed.
		setRetainInstance(true);
		// Reallocated each time the dialog is built, so every item starts unchecked.
		mSelections = new boolean[mOptions.size()];
		
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
		b.setTitle("Products")
			.setMultiChoiceItems(getOptionsFromList(mOptions), 
								 mSelections, 
								 mSelectedListener)
			.setPositiveButton("OK", 
								 mConfirmSelectionListener);
		return b.create();
		
	}
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	/**
	 * Labels are each option's naziv in list order, so dialog index i matches mOptions and
	 * mSelections.
	 */
	private String[] getOptionsFromList(ArrayList<BasicListView> list) {
		String[] result = new String[list.size()];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i).naziv;
		}
		
		return result;
	}
}
