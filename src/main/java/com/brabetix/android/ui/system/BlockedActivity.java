package com.brabetix.android.ui.system;

import android.app.Activity;
import android.os.Bundle;

import com.brabetix.android.R;

/**
 * Shown for the action com.brabetix.android.BLOCKED, which HomeDrawerActivity sends when the login
 * status says the account is blocked. It only tells the user so.
 */
public class BlockedActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked);
	}
}
