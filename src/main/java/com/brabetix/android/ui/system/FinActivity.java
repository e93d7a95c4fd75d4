/*
 * Applies the language setting and closes itself. When launched with a "restart" extra, it first
 * starts HomeDrawerActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an
 * existing instance in the task.
 */
package com.brabetix.android.ui.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.ui.HomeDrawerActivity;

public class FinActivity extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		CommonFunctions.setLanguage(getBaseContext());
		
		Bundle extras = getIntent().getExtras();
		
    	if (extras != null && extras.containsKey("restart")) 
    	{
			Intent intent = new Intent(this, HomeDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    	finish();
    	}
    	else
    	{
    		finish();
    	}
    }
}
