/*
 * Places children in rows: onMeasure runs the line breaking to work out the width and height it
 * needs, and onLayout repeats the same walk to place each child. The two walks break at the same
 * points when the laid-out width equals the width that was measured against, because both use the
 * measured sizes, the margins and mSpacing in the same way. GONE children are skipped in both. The
 * LayoutParams overrides make every child carry MarginLayoutParams, which both passes cast to
 * without checking.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps onto a new line when the next one does not fit,
 * like words in a paragraph. Used for the rows of tag labels. Children keep a small gap between
 * them, plus any margins of their own layout params.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * A 4dp gap used both between children on a line and between lines.
	 */
	private final int mSpacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an UNSPECIFIED width there is no limit, so every child stays on one line.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		int totalHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Each child is offered the full width spec, less this view's padding and its own
			// margins, as nothing on the line is counted as used.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// The lineWidth > 0 test keeps a child wider than maxWidth from leaving an empty line;
			// it gets a line of its own. With maxWidth 300 and mSpacing 8 (4dp at density 2), a
			// line of 200 plus a child of 100 needs 308, so the child wraps.
			if (lineWidth > 0 && lineWidth + mSpacing + childWidth > maxWidth) {
				// wrap: the finished line adds its height
				usedWidth = Math.max(usedWidth, lineWidth);
				// mSpacing also separates lines vertically, which onLayout mirrors with y +=
				// lineHeight + mSpacing.
				totalHeight += lineHeight + mSpacing;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += (lineWidth > 0 ? mSpacing : 0) + childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		// The last line is never closed inside the loop, so its width and height are added here;
		// with no visible children both stay 0.
		usedWidth = Math.max(usedWidth, lineWidth);
		totalHeight += lineHeight;

		// resolveSize returns the spec size under EXACTLY and the smaller of the two under
		// AT_MOST.
		int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Right edge in the view's own coordinates, since l and r are relative to the parent.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// The same wrap rule as onMeasure: x minus the left padding equals the lineWidth there
			// plus one mSpacing.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + mSpacing;
				lineHeight = 0;
			}
			// The child's own box is placed inside its margins, while childWidth and childHeight,
			// margins included, drive line breaking.
			child.layout(x + lp.leftMargin, y + lp.topMargin,
					x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
			// The spacing is added even after the last child on a line; it only feeds the next
			// wrap test.
			x += childWidth + mSpacing;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other types makes addView convert them through generateLayoutParams, so the
		// casts in both passes hold.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Margins are kept when the given params already have them; plain params only keep width
		// and height.
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}
}
