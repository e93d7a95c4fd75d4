package com.brabetix.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that can be placed inside a ScrollView. Once expanded it measures itself tall enough
 * for all its rows, so it does not scroll on its own and the outer ScrollView scrolls it.
 */
public class GridViewScrollable extends GridView {

	private boolean expanded = false;

	public GridViewScrollable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest height a spec can hold, AT_MOST, lets the grid measure every row.
			int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
