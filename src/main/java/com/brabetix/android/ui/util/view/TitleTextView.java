/*
 * Composite title view that inflates a layout chosen by attribute, fills its text view from XML
 * attributes and toggles its optional top and bottom dividers. Text color and compound drawable
 * calls are forwarded to that inner TextView, so it must exist in every layout used.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;

public class TitleTextView extends RelativeLayout {

	private TextView mTitle;
	private View mDividerTop;
	private View mDividerBottom;
	
	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public TitleTextView(Context context) {
		super(context);
		initView(context, null);
	}

	/**
	 * Attribute indexes point into R.styleable.TitleTextView; without attrs the defaults give
	 * title_component1, no text, both dividers shown and no drawables.
	 */
	private void initView(Context context, AttributeSet attrs) {
		int compId = R.layout.title_component1;
		String text = null;
		boolean dividerTop = true;
		boolean dividerBottom = true;
		// hasTextColor marks whether a text color was given
		int textColor = -1;
		boolean hasTextColor = false;
		int drawableTop = 0;
		int drawableBottom = 0;
		int drawableLeft = 0;
		int drawableRight = 0;
		int drawablePadding = 0;

		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.TitleTextView);
			compId = ta.getResourceId(2,
					R.layout.title_component1);
			text = ta.getString(3);
			dividerTop = ta.getBoolean(1,
					true);
			dividerBottom = ta.getBoolean(
					0, true);
			// -1 is itself a valid ARGB color (opaque white), so hasValue, not the returned color,
			// decides whether a color is applied.
			hasTextColor = ta.hasValue(4);
			textColor = ta.getColor(4,
					textColor);
			drawableTop = ta.getResourceId(
					5, 0);
			drawableBottom = ta.getResourceId(
					6, 0);
			drawableLeft = ta.getResourceId(
					7, 0);
			drawableRight = ta.getResourceId(
					8, 0);
			drawablePadding = ta.getDimensionPixelSize(
					9, 0);
			ta.recycle();
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching so its views can be looked up and set first; addView at the
		// end makes it a child of this view.
		View itemView = inflater.inflate(compId, this, false);

		// mTitle is used without a null check, so any layout given must hold a TextView with id
		// text; the dividers may be absent.
		mTitle = (TextView) itemView.findViewById(R.id.text);
		mDividerTop = itemView.findViewById(R.id.dividerTop);
		mDividerBottom = itemView.findViewById(R.id.dividerBottom);

		mTitle.setText(text);
		if (hasTextColor)
			mTitle.setTextColor(textColor);
		setCompoundDrawablePadding(drawablePadding);
		// A resource id of 0 means no drawable on that side.
		setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop,
				drawableRight, drawableBottom);

		setDividerBottom(dividerBottom);
		setDividerTop(dividerTop);
		addView(itemView);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	/**
	 * Does nothing when the layout lacks this divider; hidden dividers use GONE so they take no
	 * space.
	 */
	private void setDividerBottom(boolean show){
		if (mDividerBottom != null) {
			if (show)
				mDividerBottom.setVisibility(View.VISIBLE);
			else
				mDividerBottom.setVisibility(View.GONE);
		}
	}
	
	private void setDividerTop(boolean show){
		if (mDividerTop != null) {
			if (show)
				mDividerTop.setVisibility(View.VISIBLE);
			else
				mDividerTop.setVisibility(View.GONE);
		}
	}

	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top,
			int right, int bottom) {
		mTitle.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}
	
	private void setCompoundDrawablePadding(int padding){
		mTitle.setCompoundDrawablePadding(padding);
	}

	public void setTextColor(int color){
		mTitle.setTextColor(color);
	}
}
