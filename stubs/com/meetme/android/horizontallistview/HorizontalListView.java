/*
 * Stand-in for HorizontalListView of the MeetMe HorizontalListView library
 * (com.meetme.android.horizontallistview), which no Maven registry serves: a small working
 * horizontal list, used by WeeklyClientsCalendarFragment for its day strip. It shows its adapter's
 * views side by side (all of them: the strip holds at most a month of days), scrolls with drags,
 * flings and scrollTo(x), and reports a tap on an item to the OnItemClickListener.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private boolean dataChanged = true;
    private int pendingScrollX = -1;
    private int contentWidth;
    private int[] childViewTypes = new int[0];
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                applyScroll(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        dataChanged = true;
        requestLayout();
        invalidate();
    }

    /** The list keeps no selection. */
    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls the item at position to the start of the list. */
    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            scrollTo(getChildAt(position).getLeft() - getPaddingLeft());
        }
    }

    /** Position of the last item at least partly in view, or INVALID_POSITION when none. */
    @Override
    public int getLastVisiblePosition() {
        int right = getScrollX() + getWidth() - getPaddingRight();
        int last = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getLeft() < right) {
                last = i;
            }
        }
        return last;
    }

    /**
     * Scrolls the list to x pixels from its start, kept between the start and the end of the
     * items. Before a pending layout the request waits for it.
     */
    public void scrollTo(int x) {
        scroller.forceFinished(true);
        if (dataChanged || isLayoutRequested()) {
            pendingScrollX = x;
        } else {
            applyScroll(x);
        }
    }

    private void applyScroll(int x) {
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
    }

    private int getMaxScrollX() {
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            applyScroll(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    /** Rebuilds the item views from the adapter, reusing the old ones as convert views. */
    private void fillChildren() {
        if (!dataChanged) {
            return;
        }
        dataChanged = false;
        View[] oldChildren = new View[getChildCount()];
        for (int i = 0; i < oldChildren.length; i++) {
            oldChildren[i] = getChildAt(i);
        }
        int[] oldTypes = childViewTypes;
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        childViewTypes = new int[count];
        // Unlike the MeetMe library, which adds views only for the items in view and recycles
        // those that scroll out, this stub adds one child for every adapter item. Child index i is
        // therefore always adapter position i, and setSelection, getLastVisiblePosition and
        // onSingleTapUp rely on that.
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            childViewTypes[i] = type;
            View convertView = null;
            if (i < oldChildren.length && i < oldTypes.length && oldTypes[i] == type && type != ITEM_VIEW_TYPE_IGNORE) {
                convertView = oldChildren[i];
            }
            View child = adapter.getView(i, convertView, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    private void measureItems(int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : unspecified;
            int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillChildren();
        measureItems(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            int itemsHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                itemsHeight = Math.max(itemsHeight, getChildAt(i).getMeasuredHeight());
            }
            itemsHeight += getPaddingTop() + getPaddingBottom();
            height = mode == MeasureSpec.AT_MOST ? Math.min(itemsHeight, height) : itemsHeight;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (dataChanged) {
            fillChildren();
            measureItems(MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x - getPaddingLeft();
        if (pendingScrollX >= 0) {
            int scrollX = pendingScrollX;
            pendingScrollX = -1;
            applyScroll(scrollX);
        } else {
            applyScroll(getScrollX());
        }
    }

    /** Touches go to the list itself, which turns them into scrolls and item clicks. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
