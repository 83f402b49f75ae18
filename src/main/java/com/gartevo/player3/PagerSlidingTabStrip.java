/*
 * Shows a horizontal row of text tabs, one per page of a ViewPager, and paints an indicator bar, a
 * full-width underline and vertical dividers under and between them. setViewPager builds the tabs
 * from the adapter's page titles and installs the inner PageListener on the pager. That listener
 * stores the current page and scroll fraction and requests a redraw, and onDraw reads those two
 * fields to place the indicator. Because the strip takes the pager's listener slot, page events
 * are passed on to an optional delegate set through this class. Style setters either restyle the
 * tab views or only request a redraw.
 */
package com.gartevo.player3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * One tab per page title of the pager; a tap selects the page, an indicator
 * follows the current page under its tab.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    /**
     * Source of the tabs and target of tab clicks; null until setViewPager is called.
     */
    private ViewPager pager;
    /**
     * Gets every page event after the strip has handled it; may stay null, and each callback
     * checks for that.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;

    /**
     * Page at the left edge of the current scroll. Set by setViewPager and PageListener, read by
     * onDraw as a child index.
     */
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 scrolled from currentPosition toward the next page; 0 when a page is
     * settled.
     */
    private float currentPositionOffset = 0f;

    /**
     * True gives every tab an equal share of the width; false lets each tab wrap its text.
     */
    private boolean shouldExpand = false;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int textColor = 0xFF666666;
    /**
     * These four hold pixels. The constructor converts dp defaults so they scale with density,
     * while the setters take raw pixels.
     */
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPadding;
    /**
     * Read in addTab only, so it applies to tabs as they are created.
     */
    private int textSize = 14;

    private Paint rectPaint;
    private Paint dividerPaint;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, so without this call the indicator, underline and
        // dividers would never be painted.
        setWillNotDraw(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: at density 2.0, 8 dp becomes 16 px. The int cast drops any fractional pixel.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
    }

    /**
     * The pager must already have an adapter, because its count and titles are read right away.
     * Calling this again clears the old tabs and builds new ones.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Replaces any listener set on the pager before; other code should register through this
        // class's setOnPageChangeListener so it still gets events.
        pager.setOnPageChangeListener(new PageListener());
        removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, pager.getAdapter().getPageTitle(i));
        }
        // Starts the indicator on the pager's current page; the stored offset is left as it was.
        currentPosition = pager.getCurrentItem();
        // Runs after all tabs are added, because it walks the existing children.
        updateTabStyles();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * position is final so each tab's click listener selects its own page.
     */
    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        addView(tab);
    }

    /**
     * Applies width mode and text color to every child. Each child is cast to TextView, which
     * holds because only addTab adds children.
     */
    private void updateTabStyles() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            if (shouldExpand) {
                // Width 0 with weight 1 splits the width evenly: 4 tabs on a 400 px strip get 100
                // px each.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
            } else {
                tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            tab.setTextColor(textColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tabs there is no view to anchor the indicator to.
        if (getChildCount() == 0) {
            return;
        }
        final int height = getHeight();

        // indicator under the current tab, moving towards the next one while scrolling
        rectPaint.setColor(indicatorColor);
        View currentTab = getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Blends the current tab's edges toward the next tab's. Example: current spans 0..100,
        // next 100..250, offset 0.4: left = 0.4*100 + 0.6*0 = 40, right = 0.4*250 + 0.6*100 = 160.
        // The last tab has no next one, so its offset is ignored.
        if (currentPositionOffset > 0f && currentPosition < getChildCount() - 1) {
            View nextTab = getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        // underline across the whole strip
        rectPaint.setColor(underlineColor);
        // Drawn after the indicator, so where the two overlap at the bottom the underline color
        // covers it.
        canvas.drawRect(0, height - underlineHeight, getWidth(), height, rectPaint);

        // dividers between the tabs
        dividerPaint.setColor(dividerColor);
        // Stops one tab early so no divider follows the last tab. Each line sits on a tab's right
        // edge, inset dividerPadding from top and bottom.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View tab = getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Storing position and offset on every scroll step, then invalidating, makes the
            // indicator slide with the swipe.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            // Clearing the offset snaps the indicator onto the selected tab.
            currentPositionOffset = 0f;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Setters that affect the tab views call updateTabStyles; those that only affect painting call
     * invalidate.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        updateTabStyles();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        this.underlineColor = color;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        updateTabStyles();
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        invalidate();
    }
}
