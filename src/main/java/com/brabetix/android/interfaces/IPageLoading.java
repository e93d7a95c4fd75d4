/*
 * Callbacks for page start and finish by position, plus a load-new-data flag.
 */
package com.brabetix.android.interfaces;

public interface IPageLoading {
	void onPageStarted(int position);

	void onPageFinished(int position);

	void dataLoaded(boolean loadNewData);

	public boolean getLoadNewData();
}
