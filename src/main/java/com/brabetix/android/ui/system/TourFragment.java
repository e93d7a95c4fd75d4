/*
 * One page of a tour, chosen by the "position" argument: page 0 shows the splash layout, page 1
 * keeps the inflated layout unchanged, and pages 2 to 7 each set an image, a title, a message and
 * a background color. The static isInitializationDone flag is shared by all pages; only page 0
 * restores it from and saves it to its instance state, and opening from the home drawer forces it
 * true. When the flag is set, the splash layout gets a 100 dp bottom margin. Creating page 5 sends
 * a custom analytics dimension.
 */
package com.brabetix.android.ui.system;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.helpers.ViewHelper;

public class TourFragment extends Fragment {

	/**
	 * Set in onCreate and read in onCreateView and onSaveInstanceState; both run after onCreate.
	 */
	private int position;
	/**
	 * Static, so all pages and any other class see one value, and it outlives a single fragment
	 * instance.
	 */
	public static boolean isInitializationDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing "position" means page 0; the arguments Bundle itself must be present.
		position = getArguments().getInt("position", 0);
		boolean fromHomeDrawer = getArguments().getBoolean("fromHomeDrawer", false);

		// On a fresh start, page 0 resets the flag to false, because no saved state exists.
		if (position == 0) {
			isInitializationDone = savedInstanceState != null && savedInstanceState.getBoolean("initDone");
		}

		if (position == 5) {
			CommonFunctions.sendCustomDimensionToGoogleAnalytics(3, "This Brabetix tour is cool!");
		}

		// Runs after the page-0 reset, so opening from the drawer wins over a false restored
		// value.
		if (fromHomeDrawer) {
			isInitializationDone = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only page 0 persists the flag, matching the only page that restores it.
		if (position == 0) outState.putBoolean("initDone", isInitializationDone);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.tour_fragment, container, false);

		// Text area whose background color pages 2 to 7 set.
		View layout = rootView.findViewById(R.id.layoutText);

		LinearLayout llSplashScreen = (LinearLayout) rootView.findViewById(R.id.rl_splash_screen);

		switch (position) {
		case 0:
			ViewHelper.setVisibility(rootView, R.id.imageScreen, View.GONE);
			ViewHelper.setVisibility(rootView, R.id.layoutText, View.GONE);
			ViewHelper.setVisibility(rootView, R.id.rl_splash_screen, View.VISIBLE);

			// The 100 dp margin is converted to pixels for the current screen density before it is
			// applied.
			if (isInitializationDone) {
				FrameLayout.LayoutParams layoutParams =
						(FrameLayout.LayoutParams) llSplashScreen.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, (int) ViewHelper.getPixelFromDP(100, getActivity().getApplicationContext()));
				llSplashScreen.setLayoutParams(layoutParams);
				// requestLayout makes the new margin take effect on the next layout pass.
				llSplashScreen.requestLayout();
			}

			break;
		case 1:
			break;
		case 2:
			ViewHelper.setImageDrawable(rootView, R.id.imageScreen, R.drawable.tutorial_screen_1);
			ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.tutorial_title1));
			ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tutorial_text1));
			layout.setBackgroundColor(getResources().getColor(R.color.turqouise));
			break;
		case 3:
			ViewHelper.setImageDrawable(rootView, R.id.imageScreen, R.drawable.tutorial_screen_2);
			ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.tutorial_title2));
			ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tutorial_text2));
			layout.setBackgroundColor(getResources().getColor(R.color.blue));
			break;
		case 4:
			ViewHelper.setImageDrawable(rootView, R.id.imageScreen, R.drawable.tutorial_screen_3);
			ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.tutorial_title3));
			ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tutorial_text3));
			layout.setBackgroundColor(getResources().getColor(R.color.turqouise));
			break;
		case 5:
			ViewHelper.setImageDrawable(rootView, R.id.imageScreen, R.drawable.tutorial_screen_4);
			ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.tutorial_title4));
			ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tutorial_text4));
			layout.setBackgroundColor(getResources().getColor(R.color.orange));
			break;
		case 6:
			ViewHelper.setImageDrawable(rootView, R.id.imageScreen, R.drawable.tutorial_screen_5);
			ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.tutorial_title5));
			ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tutorial_text5));
			layout.setBackgroundColor(getResources().getColor(R.color.turqouise));
			break;
		case 7:
			ViewHelper.setImageDrawable(rootView, R.id.imageScreen, R.drawable.tutorial_screen_6);
			ViewHelper.setText(rootView, R.id.textTitle, getString(R.string.tutorial_title6));
			ViewHelper.setText(rootView, R.id.textMessage, getString(R.string.tutorial_text6));
			layout.setBackgroundColor(getResources().getColor(R.color.red));
			break;
		default:
			break;
		}
		
		return rootView;
	}
}
