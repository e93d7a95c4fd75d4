/*
 * A single tour page showing a large image with the app name as title and the web tour text over a
 * turquoise background. If setting the image runs out of memory, the error is reported through
 * sendSplunkException and the page is still built with its text, leaving the image unset.
 */
package com.brabetix.android.ui.system;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.helpers.ViewHelper;

public class TourFragmentWeb extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.tour_fragment_web, container, false);

		View layout = rootView.findViewById(R.id.layoutText);
		ImageView view = (ImageView) rootView.findViewById(R.id.imageScreen);

		// Only OutOfMemoryError is caught, so the page can still be shown without the image.
		try {
			view.setImageResource(R.drawable.tour_web);
		} catch(OutOfMemoryError e) {
			CommonFunctions.sendSplunkException(new Exception("Tour web inflating error. (now we should try dynamic loading of photo here!)"));
		}

		ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.app_name));
		ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tour_text_for_web));
		layout.setBackgroundColor(getResources().getColor(R.color.turqouise));
		
		return rootView;
	}
}
