/*
 * Switches EditText fields to a read-only look. The read-only path removes the key listener so
 * typing is ignored, optionally clears every compound drawable (the search icon), and recolors the
 * text with button_color_small.
 */
package com.brabetix.android.helpers;

import android.content.Context;
import android.widget.EditText;

import com.brabetix.android.R;

public class EditTextHelper {

	public static void markEditTextEditable(EditText ed, Context c)
	{
		markEditTextEditable(ed, false, c);
	}
	
	public static void markEditTextEditable(EditText ed, boolean addSearchIcon, Context c)
	{
	}
	
	public static void markEditTextReadOnly(EditText ed, Context c)
	{
		markEditTextReadOnly(ed, false, c);
	}
	
	public static void markEditTextReadOnly(EditText ed, boolean removeSearchIcon, Context c)
	{
		ed.setKeyListener(null);
    	if (removeSearchIcon)
    		ed.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    	
    	ed.setTextColor(c.getResources().getColor(R.color.button_color_small));
	}


}
