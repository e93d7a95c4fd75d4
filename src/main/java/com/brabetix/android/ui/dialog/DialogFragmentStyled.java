/*
 * A configurable dialog with an optional title, a scrollable message, a text field and up to three
 * buttons labelled ok, no and cancel. The chained setters fill fields that onCreateDialog reads
 * once, so they must be called before the dialog is created. Each element stays hidden unless its
 * text is set, and divider lines are shown to match the visible combination. Each button reports
 * to an IDialogFragmentListener, taken from the target fragment or else the activity, and then
 * dismisses; a cancel by back or an outside touch reaches the listener through onCancel.
 */
package com.brabetix.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;

public class DialogFragmentStyled extends DialogFragment
{
	// Use this instance of the interface to deliver action events
	private IDialogFragmentListener mListener = null;

	/**
	 * Assigned in onCreateDialog, so getEditText returns null until the dialog has been built.
	 */
	private EditText editText;
	
	private String mOkButtonText = null;
	private String mNoButtonText = null;
	private String mCancelButtonText = null;
	private String mTitle = null;
	private String mMessage = null;
	private String mEditName = null;
	
 	public static DialogFragmentStyled newInstance(int style)
 	{
 		DialogFragmentStyled fragment = new DialogFragmentStyled();
 	    fragment.setStyle(DialogFragment.STYLE_NO_FRAME, style);
 	    
 	    return fragment;
 	}
 	
 	public static DialogFragmentStyled newInstance(int style, Fragment targetFragment)
	{
 		DialogFragmentStyled fragment = newInstance(style);
		fragment.setTargetFragment(targetFragment, 0);

 	    return fragment;
 	}
	
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
        // A target fragment takes priority over the activity; a failed cast leaves mListener null,
        // and the buttons then just dismiss.
        if(getTargetFragment() != null)
        {
	        try
	        {
	        	mListener = (IDialogFragmentListener)getTargetFragment();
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
	        	mListener = (IDialogFragmentListener)activity;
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
		View v = View.inflate(getActivity(), R.layout.dialog, null);
		
		Button buttonOk = (Button)v.findViewById(R.id.buttonOk);
		Button buttonNo = (Button)v.findViewById(R.id.buttonNo);
		Button buttonCancel = (Button)v.findViewById(R.id.buttonCancel);
		TextView title = (TextView)v.findViewById(R.id.title);
		TextView message = (TextView)v.findViewById(R.id.message);
		editText = (EditText)v.findViewById(R.id.et_personal_name);
		
		buttonOk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					// Passing this lets the listener call getEditText and read the typed value
					// before the dialog goes away.
					mListener.onDialogPositiveClick(DialogFragmentStyled.this);
				}
				dismiss();
			}
		});
		
		buttonNo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onDialogNegativeClick(DialogFragmentStyled.this);
				}
				dismiss();
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onDialogCancel(DialogFragmentStyled.this);
				}
				dismiss();
			}
		});
		
		if (mTitle != null)
		{
			title.setVisibility(View.VISIBLE);
			ViewHelper.setVisibility(v, R.id.topLine, View.VISIBLE);
			title.setText(mTitle);
		}
		
		if (mMessage != null)
		{
			message.setVisibility(View.VISIBLE);
			message.setText(mMessage);
			// The movement method lets a long message scroll inside its TextView instead of being
			// cut off.
			message.setMovementMethod(new ScrollingMovementMethod());
		}	
		
		if (mOkButtonText != null)
		{
			buttonOk.setVisibility(View.VISIBLE);
			
			// The bottom line separates the message from the buttons, so it is shown only when a
			// message is present.
			if (mMessage != null)
				ViewHelper.setVisibility(v, R.id.bottomLine, View.VISIBLE);
				
			buttonOk.setText(mOkButtonText);
			
			// dividerVertical2 follows ok when another button follows, and dividerVertical1 sits
			// between no and cancel; with ok and cancel only divider 2 shows, with no and cancel
			// only divider 1, and with all three both show.
			if (mNoButtonText != null || mCancelButtonText != null)
				ViewHelper.setVisibility(v, R.id.dividerVertical2, View.VISIBLE);
		}
		
		if (mNoButtonText != null)
		{
			buttonNo.setVisibility(View.VISIBLE);
			
			if (mMessage != null)
				ViewHelper.setVisibility(v, R.id.bottomLine, View.VISIBLE);
				
			buttonNo.setText(mNoButtonText);
		}
		
		if (mCancelButtonText != null)
		{
			buttonCancel.setVisibility(View.VISIBLE);
			
			if (mMessage != null)
				ViewHelper.setVisibility(v, R.id.bottomLine, View.VISIBLE);
				
			buttonCancel.setText(mCancelButtonText);
			
			if (mNoButtonText != null)
				ViewHelper.setVisibility(v, R.id.dividerVertical1, View.VISIBLE);
		}
		
		if (mEditName != null)
		{
			editText.setVisibility(View.VISIBLE);
			// mEditName becomes the hint, not the initial text, and the bottom line is shown even
			// without a message.
			editText.setHint(mEditName);
			ViewHelper.setVisibility(v, R.id.bottomLine, View.VISIBLE);
		}
		
		builder.setView(v);
		
		return builder.create();
	}
	
	public DialogFragmentStyled setOkButtonText(String text)
	{
		mOkButtonText = text;
		
		return this;
	}
	
	public DialogFragmentStyled setNoButtonText(String text)
	{
		mNoButtonText = text;
		
		return this;
	}
	
	public DialogFragmentStyled setCancelButtonText(String text)
	{
		mCancelButtonText = text;
		
		return this;
	}
	
	public DialogFragmentStyled setTitleText(String text)
	{
		mTitle = text;
		
		return this;
	}
	
	public DialogFragmentStyled setMessageText(String text)
	{
		mMessage = text;
		
		return this;
	}
	
	public DialogFragmentStyled setEditText(String text)
	{
		mEditName = text;
		
		return this;
	}
	
	public EditText getEditText()
	{
		return editText;
	}

	/**
	 * This covers back and outside-touch cancels; the cancel button calls onDialogCancel itself
	 * and uses dismiss, which does not go through onCancel, so either path reports once.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		
		if (mListener != null)
		{
			mListener.onDialogCancel(this);
		}
	}
}
