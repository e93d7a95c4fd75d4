/*
 * Shows a titled dialog with a single-choice list and reports the picked index to a listener. The
 * static getInstance methods build the fragment with an optional title and either a target
 * fragment or none, and the chained setters then supply the list and choice mode before the dialog
 * is shown. When attached, the listener is taken from the target fragment if one is set, else from
 * the activity. Clicking an item stores its index and reports a positive click at once, and
 * cancelling reports a cancel.
 */
package com.brabetix.android.ui.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brabetix.android.R;
import com.brabetix.android.interfaces.IDialogFragmentListener;

public class ListSelectionFragment extends DialogFragment  {
	
	private IDialogFragmentListener mListener;
	private boolean mSingleChoice = false;
	private boolean mCancelable = true;
	private String[] mList = null;
	   
	/**
	 * Picked index wrapped in a one-element array; null until an item is clicked.
	 */
	private Integer[] mSelected = null;
    
	/**
	 * Titles the dialog with the visit_pricelist string and makes the given fragment the target
	 * that receives the result.
	 */
	public static ListSelectionFragment getInstance(Fragment targetFragment)
	{
		return getInstance(targetFragment.getString(R.string.visit_pricelist), targetFragment);
	}
	
	private static ListSelectionFragment getInstance(String title, Fragment targetFragment)
	{
		ListSelectionFragment f = new ListSelectionFragment();
		f.setTargetFragment(targetFragment, 0);
		return getInstance(title, f);
	}
	
	/**
	 * A null titleId gives a dialog with no Title argument; with no target fragment the activity
	 * becomes the listener.
	 */
	public static ListSelectionFragment getInstance(Integer titleId, Activity activity)
	{		
		return getInstance(titleId!=null?activity.getString(titleId):null);
	}
	
	private static ListSelectionFragment getInstance(String title)
	{
		ListSelectionFragment f = new ListSelectionFragment();
		return getInstance(title, f);
  }
	
	/**
	 * All factories end here; Title is stored only when non-null, and onCreateDialog checks for
	 * the key before using it.
	 */
	private static ListSelectionFragment getInstance(String title, ListSelectionFragment f)
	{		
      Bundle bundle = new Bundle();
      if(title!=null)
      bundle.putString("Title", title);
      f.setArguments(bundle);
      f.setCancelable(true);
      return f;
  }
  
/**
 * The listener must implement IDialogFragmentListener; a host that does not gets a
 * ClassCastException naming it at attach time, before any click.
 */
@Override
public void onAttach(Activity activity) {
  super.onAttach(activity);
  // Verify that the host implements the callback interface
  if(getTargetFragment() != null) {
	    // Instantiate the IDialogFragmentListener so we can send events to the host
	    try {
	    	mListener = (IDialogFragmentListener) getTargetFragment();
	    } catch (ClassCastException e) {
	        // The target fragment does not implement the listener:
	        throw new ClassCastException(getTargetFragment().toString()
	                + " must implement IDialogFragmentListener");
	    }
    } else {
	    try {
	        // Instantiate the IDialogFragmentListener so we can send events to the host
	    	mListener = (IDialogFragmentListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement IDialogFragmentListener");
	    }
  }
}


	
	
/**
 * The list and choice mode are kept across recreation, since the setters are not called again; the
 * cancelable flag and the last pick are not saved.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  outState.putBoolean("SingleChoice", mSingleChoice);
  outState.putStringArray("List", mList);
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
  if (savedInstanceState != null) {
	  mSingleChoice = savedInstanceState.getBoolean("SingleChoice", mSingleChoice);
	  mList = savedInstanceState.getStringArray("List");
  }
  // Use the Builder class for convenient dialog construction
  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  // TitleId is checked first, so a Title argument takes precedence when both are present.
  if(getArguments().containsKey("TitleId"))
  builder.setTitle(getArguments().getInt("TitleId"));
  if(getArguments().containsKey("Title"))
  builder.setTitle(getArguments().getString("Title"));  
  builder.setCancelable(mCancelable);
  
  // Only single choice is supported; without setSingleChoice a RuntimeException is thrown instead
  // of creating the dialog.
  if (mSingleChoice)
  {
	  // Item 0 starts checked, and a click counts as confirmation, so there is no OK button.
	  builder.setSingleChoiceItems(mList, 0, new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int item) {
	              mSelected = new Integer[] { item }; 
	             mListener.onDialogPositiveClick(ListSelectionFragment.this);
	         }
	     });
	  builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
		  @Override
		  public void onCancel(DialogInterface dialog) 
		   {
		      mListener.onDialogCancel(ListSelectionFragment.this);
		   }
	  });
  }
  else
  {
	  throw new RuntimeException("not yet implemented");
  }
  
  return builder.create();
}

public Integer[] getResult() {
	return mSelected;
}

/**
 * The setters return this for chaining and must run before the dialog is created, because
 * onCreateDialog reads these fields.
 */
public ListSelectionFragment setSingleChoice()
{
	mSingleChoice = true;
	return this;
}

public ListSelectionFragment setIsCancelable()
{
	mCancelable = true;
	this.setCancelable(true);
	return this;
}

public ListSelectionFragment setList(String[] list)
{
	mList = list;
	return this;
}
}
