/*
 * A dialog that lists one tappable row for each string given to newInstance, with an optional
 * title set through setTitleText. A tap passes that row's text to
 * IDialogChooseListFragmentListener.onDialogPositiveClick and then dismisses the dialog. onAttach
 * takes the listener from the target fragment when one is set and from the activity otherwise.
 * Without a listener, taps only dismiss. The titles and the title text are kept in plain fields
 * rather than in the arguments bundle.
 */
package com.brabetix.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogChooseListFragmentListener;

public class DialogChooseFromListFragmentStyled extends DialogFragment
{
	// Use this instance of the interface to deliver action events
	private IDialogChooseListFragmentListener mListener = null;
	   
	private int numberOfButtons;
	private String titlesOfButtons[];
	
	private String mTitle = null;
	
 	/**
 	 * The public overload calls this with no titles, which leaves numberOfButtons at 0, and then
 	 * overwrites both fields with its own titles.
 	 */
 	private static DialogChooseFromListFragmentStyled newInstance(int style, String ... titlesOfButtons)
 	{
 		DialogChooseFromListFragmentStyled fragment = new DialogChooseFromListFragmentStyled();
 	    fragment.setStyle(DialogFragment.STYLE_NO_FRAME, style);
		
		fragment.numberOfButtons = titlesOfButtons.length;
		fragment.titlesOfButtons = titlesOfButtons; 
 	    return fragment;
 	}
 	
 	public static DialogChooseFromListFragmentStyled newInstance(int style, Fragment targetFragment, String ... titlesOfButtons)
	{
 		DialogChooseFromListFragmentStyled fragment = newInstance(style);
		fragment.setTargetFragment(targetFragment, 0);
		
		fragment.numberOfButtons = titlesOfButtons.length;
		fragment.titlesOfButtons = titlesOfButtons;
 	    return fragment;
 	}
	
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
        // A target fragment takes priority, and the activity is tried only when there is none; a
        // failed cast leaves the listener null.
        if(getTargetFragment() != null)
        {
	        try
	        {
	        	mListener = (IDialogChooseListFragmentListener)getTargetFragment();
	        }
	        catch(ClassCastException e)
	        {
	        	// listener is optional
	        }
        }
        else
        {
	        try
	        {
	        	mListener = (IDialogChooseListFragmentListener)activity;
	        }
	        catch(ClassCastException e)
	        {
	        	// listener is optional
	        }
		}
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  	
		View v = View.inflate(getActivity(), R.layout.dialog_choose_list, null);
		
		LinearLayout llChooseListItems = (LinearLayout) v.findViewById(R.id.ll_choose_list_items);
		
		// numberOfButtons equals titlesOfButtons.length, so an empty title list produces a dialog
		// with no rows.
		for (int i = 0; i < numberOfButtons; i++)
		{
			RelativeLayout rlChooseListItem = (RelativeLayout) View.inflate(getActivity(), R.layout.template_choose_list_item, null);	
			TextView genericButton = (TextView) rlChooseListItem.findViewById(R.id.tv_choose_list_item);
			
			// Captured in a final local so each row's listener reports its own text.
			final String titleOfButton = titlesOfButtons[i];
			genericButton.setText(titleOfButton);
			rlChooseListItem.setTag(titleOfButton);
			rlChooseListItem.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
						mListener.onDialogPositiveClick(titleOfButton);
					 
					// Dismisses whether or not a listener received the choice.
					dismiss();
				}
			});
			llChooseListItems.addView(rlChooseListItem);
		}
	
		TextView title = (TextView)v.findViewById(R.id.title);
		
		// The title and its top line are made visible only when a title was set; setTitleText
		// therefore has to be called before the dialog is created.
		if (mTitle != null)
		{
			title.setVisibility(View.VISIBLE);
			ViewHelper.setVisibility(v, R.id.topLine, View.VISIBLE);
			title.setText(mTitle);
		}
		
		builder.setView(v);
		
		return builder.create();
	}
	
	/**
	 * Returns this so it can be chained onto newInstance.
	 */
	public DialogChooseFromListFragmentStyled setTitleText(String text)
	{
		mTitle = text;
		
		return this;
	}
}
