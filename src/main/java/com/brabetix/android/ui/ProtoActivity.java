/*
 * Abstract base activity for the UI. It applies an optional "ThemeId" intent extra and reapplies
 * the app language on create and on start. isActivityVisible is true from onPostResume until
 * onPause, and each change is reported to an optional IVisibility listener. Dialogs are queued in
 * dialogsToHide and dialogsToShow: hides run on both pause and resume, shows only on resume after
 * the hides. So entries added while paused take effect on the next resume. Two helpers put a
 * fragment into R.id.fragmentContainer by tag.
 */
package com.brabetix.android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;

import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.helpers.DialogFragmentBag;
import com.brabetix.android.interfaces.IVisibility;

import java.util.ArrayList;

public abstract class ProtoActivity extends Activity {

	/**
	 * Stays false, the default, until the first onPostResume.
	 */
	public boolean isActivityVisible;
	private IVisibility mVisibilityListener = null;
	/**
	 * Filled by callers. Each entry is dismissed and the list cleared in hideDialogs.
	 */
	public ArrayList<DialogFragment> dialogsToHide;
	public ArrayList<DialogFragmentBag> dialogsToShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // setTheme must run before super.onCreate for the theme to apply to the views this
        // activity creates.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("ThemeId"))
            setTheme(getIntent().getExtras().getInt("ThemeId"));
        super.onCreate(savedInstanceState);
        CommonFunctions.setLanguage(getBaseContext());
        dialogsToHide = new ArrayList<DialogFragment>();
        dialogsToShow = new ArrayList<DialogFragmentBag>();
    }

	@Override
	protected void onStop() {
		super.onStop();
    }

	@Override
	protected void onStart() {
		super.onStart();
		CommonFunctions.setLanguage(getBaseContext());
		BrabetixApplication.findLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
		if (mVisibilityListener != null)
			mVisibilityListener.visibilityChange(isActivityVisible);

		hideDialogs();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		isActivityVisible = true;
		if (mVisibilityListener != null)
			mVisibilityListener.visibilityChange(isActivityVisible);
		// Hides run before shows, so a dialog queued in both lists is dismissed first and then
		// shown.
		hideDialogs();
		showDialogs();
	}

	private void showDialogs() {
		for (DialogFragmentBag bag : dialogsToShow) {
			if (bag.dialog != null) {
				// Entries with a null dialog or a null tag are skipped but still dropped by the
				// clear below.
				if (bag.tag != null) {
					bag.dialog.show(getFragmentManager(), bag.tag);
				}
			}
		}
		dialogsToShow.clear();
	}

	private void hideDialogs() {

		for (DialogFragment f : dialogsToHide) {
			if (f != null) {
				f.dismiss();
			}
		}
		dialogsToHide.clear();
	}

	// update frames with right data
	protected Fragment addFragmentToView(Class<?> cls, String fTag,
			Bundle extra) {
		FragmentManager fragMgr = getFragmentManager();
		FragmentTransaction ft = fragMgr.beginTransaction();
		// An existing fragment with this tag is reattached rather than recreated, and extra is not
		// applied to it.
		Fragment mFragment = fragMgr.findFragmentByTag(fTag);
		if (mFragment == null) {
			mFragment = Fragment.instantiate(this, cls.getName());
			mFragment.setArguments(extra);
			ft.replace(R.id.fragmentContainer, mFragment, fTag);
		} else {
			ft.attach(mFragment);
		}
		ft.commit();
		return mFragment;
	}

	// update frames with right data
    protected ListFragment addListFragmentToView(Class<?> cls, String fTag, Bundle extra) {
		FragmentManager fragMgr = getFragmentManager();
		FragmentTransaction ft = fragMgr.beginTransaction();
		ListFragment fragment = (ListFragment) fragMgr.findFragmentByTag(fTag);
		// Always creates a new instance, replacing whatever is in the container. The cast throws
		// ClassCastException if cls is not a ListFragment.
		ListFragment mFragment = (ListFragment) Fragment.instantiate(this, cls.getName());
		// A null extra leaves the new fragment with no arguments.
		if (extra != null) {
			mFragment.setArguments(extra);
		}
		ft.replace(R.id.fragmentContainer, mFragment, fTag);
		ft.commit();
		return mFragment;
	}

	public void setVisibilityListener(IVisibility listener) {
		mVisibilityListener = listener;
	}

	public IVisibility getVisibilityListener() {
		return mVisibilityListener;
	}
}
