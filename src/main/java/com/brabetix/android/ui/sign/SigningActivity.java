/*
 * Hosts a signature-capture screen. It loads the signing layout, locks the orientation by screen
 * size, and wires three buttons to the drawing fragment found by id fragmentPaint. Clear wipes the
 * drawing and cancel closes the screen. OK closes it only when the fragment reports a successful
 * save.
 */
package com.brabetix.android.ui.sign;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.brabetix.android.R;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.ui.ProtoActivity;

public class SigningActivity extends ProtoActivity {

	public final static String STATE_DOGADJAJ_TIP = "dogadjajTip";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signer_activity_layout);
		
		// Large and extra-large screens are held in portrait; every other size class, including an
		// undefined one, is held in landscape.
		if (isScreenLarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		ViewHelper.setClick(this, R.id.signatureClear, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SigningFragment f = (SigningFragment)getFragmentManager().findFragmentById(R.id.fragmentPaint);
				f.clearPaintView();
			}
		});

		ViewHelper.setClick(this, R.id.signatureCancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ViewHelper.setClick(this, R.id.signatureOK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SigningFragment f = (SigningFragment)getFragmentManager().findFragmentById(R.id.fragmentPaint);
				// On a failed save the fragment has already shown an error toast, so the screen
				// stays open for another attempt.
				if (f.savePicture()) {
					finish();
				}
			}
		});
	}
	
	private boolean isScreenLarge() {	
		// The mask keeps only the size bits of screenLayout, so other layout flags packed into the
		// same int can't break the comparison.
		final int screenSize = 
			getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
			|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return true;
		}
		return false;
	}
}
