/*
 * Abstract base activity that shows the single_fragment_activity layout and sets up the action bar
 * with home icon, up navigation, title and a Lato light title font at size 22.
 */
package com.brabetix.android.ui;

import android.os.Bundle;

import com.brabetix.android.R;
import com.brabetix.android.common.Typefaces;
import com.brabetix.android.helpers.ViewHelper;

public abstract class SingleFragmentActivity extends ProtoActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_fragment_activity);

		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);

		ViewHelper.setActionbarTitleFont(this, Typefaces.get(this, "fonts/lato_light.ttf"), 22);
	}
}
