/*
 * Keeps a LinearLayout of TextView tabs inside the horizontal scroll view; setViewPager rebuilds
 * the tabs from the adapter and registers a PageListener. The listener copies the pager's position
 * and fractional offset into currentPosition and currentPositionOffset; onDraw places the
 * indicator from those, and scrollToChild keeps the moving tab in view. Style setters change
 * fields and apply them to every tab through updateTabStyles, while color setters only repaint.
 * Tabs are built only in setViewPager, so it must run after the adapter is attached, and again
 * when the page count changes.
 */
package com.brabetix.android.ui.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable row of tab titles for a ViewPager, one per page title of its adapter. The shown
 * page's tab is underlined by an indicator that follows the paging, and a tap on a tab shows its
 * page. Thin dividers separate the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The only child of the scroll view; tabs are added in adapter order, so a child index equals
     * a page index.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();

    private ViewPager pager;
    /**
     * A single instance, so that it can be removed from the previous pager when another is bound.
     */
    private final PageListener pageListener = new PageListener();
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page.
     */
    private float currentPositionOffset = 0f;
    /**
     * The last value passed to scrollTo, so repeated scroll events with the same target do
     * nothing.
     */
    private int lastScrollX = 0;

    private int indicatorHeight;
    private int dividerPadding;
    private int scrollOffset;
    private int tabPadding;
    private int textSize;
    private int textColor = 0xFF666666;
    private Typeface tabTypeface = null;
    private int tabTypefaceStyle = Typeface.BOLD;
    private boolean textAllCaps = true;

    public PagerSlidingTabStrip(Context context) {
        super(context);
        // fillViewport stretches the tab row to the full width when the tabs together are narrower
        // than the strip.
        setFillViewport(true);
        // Without this the view is treated as not drawing, and onDraw, which paints the indicator
        // and dividers, would not run.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorHeight = dp(3);
        dividerPadding = dp(12);
        scrollOffset = dp(52);
        tabPadding = dp(24);
        // Converted from sp so it follows the user's font scale; it is stored in pixels and
        // applied with COMPLEX_UNIT_PX.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(0xFF666666);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dp(1));
        dividerPaint.setColor(0x1A000000);
    }

    private int dp(int value) {
        // The result is truncated: at density 1.5, dp(3) is 4 rather than 4.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Builds the tabs from the pager's adapter, which must already hold its pages.
     */
    public void setViewPager(ViewPager pager) {
        // The old pager loses the listener, so it no longer moves this strip.
        if (this.pager != null)
            this.pager.removeOnPageChangeListener(pageListener);
        this.pager = pager;
        // When this throws, the old listener is already removed and the pager field already points
        // to the new pager.
        if (pager.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");

        pager.addOnPageChangeListener(pageListener);

        // Old tabs are dropped before new ones are made; a null page title gives an empty tab.
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = pager.getAdapter().getPageTitle(i);
            addTextTab(i, title == null ? "" : title.toString());
        }
        updateTabStyles();
        // The indicator starts on the pager's current item with no sliding offset.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        invalidate();
    }

    private void addTextTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager field is read at click time, so after a rebind each tab drives the
                // newest pager.
                pager.setCurrentItem(position);
            }
        });
        // WRAP_CONTENT keeps each tab at its natural width, and the row scrolls when the tabs are
        // wider than the strip.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View v = tabsContainer.getChildAt(i);
            // Padding is applied to every child, but the text styles only to TextViews.
            v.setPadding(tabPadding, 0, tabPadding, 0);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tab.setTypeface(tabTypeface, tabTypefaceStyle);
                tab.setTextColor(textColor);
                tab.setAllCaps(textAllCaps);
            }
        }
    }

    /**
     * Scrolls so the tab at position, moved on by offset pixels, stays in view with a margin on
     * its left.
     */
    private void scrollToChild(int position, int offset) {
        if (tabsContainer.getChildCount() == 0)
            return;
        // Example: a tab whose left edge is 300 with an offset of 40, and scrollOffset 104 (52dp
        // at density 2), gives 236; the first tab with no offset scrolls to 0 with no margin.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0)
            newScrollX -= scrollOffset;
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = tabsContainer.getChildCount();
        if (isInEditMode() || tabCount == 0)
            return;

        int height = getHeight();

        // While paging, the indicator slides between the current tab and the next one.
        View currentTab = tabsContainer.getChildAt(Math.min(currentPosition, tabCount - 1));
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            // Linear interpolation between two tabs: with offset 0.25, a current left of 0 and a
            // next left of 200, the line starts at 50.
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        // The indicator fills the bottom indicatorHeight pixels, between the edges worked out
        // above.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);

        // Dividers go on the right edge of each tab except the last, so there are tabCount - 1 of
        // them, inset by dividerPadding at top and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A page with no tab, such as one added after the tabs were built, is ignored.
            if (tabsContainer.getChildCount() <= position)
                return;
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // The fraction becomes pixels across the current tab, so 0.5 over a 160-pixel tab
            // scrolls 80 further.
            scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once paging settles, the scroll snaps to the selected tab with no partial offset.
            if (state == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() < tabsContainer.getChildCount())
                scrollToChild(pager.getCurrentItem(), 0);
        }

        @Override
        public void onPageSelected(int position) {
            // With paging turned off no scroll events come, so the indicator is moved here too.
            if (position < tabsContainer.getChildCount()) {
                currentPosition = position;
                currentPositionOffset = 0f;
                invalidate();
            }
        }
    }

    public void setTextColorResource(int resId) {
        // Changing the text color means restyling every tab, unlike the indicator and divider
        // colors, which only need a repaint.
        textColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        dividerPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setAllCaps(boolean textAllCaps) {
        this.textAllCaps = textAllCaps;
        updateTabStyles();
    }

    /**
     * Text size in pixels.
     */
    public void setTextSize(int textSizePx) {
        // The value is used as pixels; callers holding an sp size must convert it first.
        textSize = textSizePx;
        updateTabStyles();
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        tabPadding = paddingPx;
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        tabTypeface = typeface;
        tabTypefaceStyle = style;
        updateTabStyles();
    }
}
