/*
 * Work-time row that inflates the fixed title_worktime layout and fills its duration, period and
 * mileage texts, divider visibility and color from XML attributes or setters. The color value
 * chooses between a red and an orange/yellow look for the duration text and the icon.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;

public class WorktimeTextView extends RelativeLayout {

	private TextView mDuration;
	private TextView mPeriod;
	private TextView mMileage;
	private View mDividerTop;
	private View mDividerBottom;
	private ImageView mIcon;
	
	/**
	 * Only COLOR_RED is public; setColor treats every other value as the yellow scheme.
	 */
	public static final int COLOR_RED = 1;
	private static final int COLOR_YELLOW = 0;
	
	public WorktimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	public WorktimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public WorktimeTextView(Context context) {
		super(context);
		initView(context, null);
	}

	private void initView(Context context, AttributeSet attrs) {
		int compId = R.layout.title_worktime;
		String duration = null;
		String period = null;
		String mileage = null;
		// Without attrs the top divider is hidden, but once attrs exist an unset top divider is
		// shown, since getBoolean falls back to true.
		boolean dividerTop = false;
		boolean dividerBottom = true;
		int color = COLOR_YELLOW;

		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.WorktimeTextView);
			duration = ta.getString(2);
			period = ta.getString(3);
			mileage = ta.getString(4);
			dividerTop = ta.getBoolean(
					1, true);
			dividerBottom = ta.getBoolean(
					0, true);

			// Read as an int from index 5 of R.styleable.WorktimeTextView, defaulting to
			// COLOR_YELLOW.
			color = ta.getInt(5, COLOR_YELLOW);

			ta.recycle();
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView = inflater.inflate(compId, this, false);

		// Every view except the dividers is used without a null check, so the layout must contain
		// all of them.
		mDuration = (TextView) itemView.findViewById(R.id.workDuration);
		mPeriod = (TextView) itemView.findViewById(R.id.workPeriod);
		mMileage = (TextView) itemView.findViewById(R.id.workMileage);
		mDividerTop = itemView.findViewById(R.id.dividerTop);
		mDividerBottom = itemView.findViewById(R.id.dividerBottom);
		mIcon = (ImageView) itemView.findViewById(R.id.imageWork);

		mDuration.setText(duration);
		mPeriod.setText(period);
		mMileage.setText(mileage);
		setDividerBottom(dividerBottom);
		setDividerTop(dividerTop);
		// Only red is applied here; for any other value the layout's own text color and icon stay.
		if (color == COLOR_RED){
			mDuration.setTextColor(context.getResources().getColor(R.color.red));
			mIcon.setImageResource(R.drawable.working_time_red);
		}
		addView(itemView);
	}

	public void setDuration(String duration) {
		mDuration.setText(duration);
	}

	public void setPeriod(String period) {
		mPeriod.setText(period);
	}

	public void setMileage(String mileage) {
		mMileage.setText(mileage);
	}

	/**
	 * GONE removes the divider from layout; a divider view the layout lacks is ignored.
	 */
	private void setDividerBottom(boolean show) {
		if (mDividerBottom != null) {
			if (show)
				mDividerBottom.setVisibility(View.VISIBLE);
			else
				mDividerBottom.setVisibility(View.GONE);
		}
	}

	private void setDividerTop(boolean show) {
		if (mDividerTop != null) {
			if (show)
				mDividerTop.setVisibility(View.VISIBLE);
			else
				mDividerTop.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike initView, this also sets the yellow scheme explicitly: e.g. setColor(0) or
	 * setColor(5) gives orange text and the yellow icon, undoing an earlier red.
	 */
	public void setColor(int color){
		if (color == COLOR_RED){
			mDuration.setTextColor(getContext().getResources().getColor(R.color.red));
			mIcon.setImageResource(R.drawable.working_time_red);
		} else {
			mDuration.setTextColor(getContext().getResources().getColor(R.color.orange));
			mIcon.setImageResource(R.drawable.working_time_yellow);
		}
	}
}
