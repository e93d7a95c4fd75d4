/*
 * Shows a static confirmation that a password reset was requested; the Up button finishes it and
 * returns to whatever started it.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.brabetix.android.R;

public class PersonalPasswordResetSent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_password_reset_sent);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
