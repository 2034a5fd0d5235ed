/*
 * Measures in two passes. The first pass measures every visible child and adds up the widths of
 * the fixed ones. The second pass marks overflowable children as shown while the leftover width
 * still holds them, and stops at the first one that does not fit. onLayout places the shown
 * overflowable children left to right from the start padding, and the fixed ones right to left
 * from the end padding, each centred vertically. The shown flag carries the measure result into
 * layout, so layout relies on a measure having run first.
 */
package de.brileno.smarthome.gutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal row. Children that are not overflowable always show, at the row's end; the
 * overflowable ones show from the start, in order, as long as they fit beside them, and the rest
 * are left out (laid out with no size).
 */
public class OverflowLayout extends ViewGroup {

    public OverflowLayout(Context context) {
        super(context);
    }

    public OverflowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Also requests a layout, so the next measure redoes the split; index must be a valid child
     * index.
     */
    public void setOverflowable(int index, boolean overflowable) {
        View child = getChildAt(index);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        lp.overflowable = overflowable;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Under UNSPECIFIED there is no width limit, so every overflowable child is shown.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int fixedWidth = 0, maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            if (!((LayoutParams) child.getLayoutParams()).overflowable) {
                fixedWidth += child.getMeasuredWidth();
            }
        }
        // For example, a 400 px row with 16 px padding on each side and one 48 px fixed child
        // leaves 400 - 32 - 48 = 320.
        int available = width - getPaddingLeft() - getPaddingRight() - fixedWidth;
        int used = 0;
        boolean full = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() == GONE || !lp.overflowable) continue;
            // Once one child fails to fit, full stays true, so later children hide even if they
            // are small. With 320 available and widths 100, 150, 100, 50, the first two fit (used
            // 250). The third would need 350, so it hides. The fourth hides too, even though 300
            // would fit.
            if (!full && (!bounded || used + child.getMeasuredWidth() <= available)) {
                used += child.getMeasuredWidth();
                lp.shown = true;
            } else {
                full = true;
                lp.shown = false;
            }
        }
        // contentWidth is used only when unbounded; a bounded row takes the full width of its
        // spec.
        int contentWidth = used + fixedWidth + getPaddingLeft() + getPaddingRight();
        int height = maxHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(bounded ? width : contentWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop(), bottom = b - t - getPaddingBottom();
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() == GONE || !lp.overflowable) continue;
            if (lp.shown) {
                layoutChild(child, x, top, bottom);
                x += child.getMeasuredWidth();
            } else {
                // Hidden children get an empty rectangle at the origin, so they draw nothing and
                // receive no touches.
                child.layout(0, 0, 0, 0);
            }
        }
        int end = r - l - getPaddingRight();
        // Walking backwards keeps the fixed children in child order, with the last one flush
        // against the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() == GONE || lp.overflowable) continue;
            end -= child.getMeasuredWidth();
            layoutChild(child, end, top, bottom);
        }
    }

    private static void layoutChild(View child, int left, int top, int bottom) {
        int h = child.getMeasuredHeight();
        // Centres the child in the padded height; a taller child is top-aligned instead, because
        // the offset is clamped at 0.
        int y = top + Math.max(0, (bottom - top - h) / 2);
        child.layout(left, y, left + child.getMeasuredWidth(), y + h);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other types fail this check and are converted through
        // generateLayoutParams(ViewGroup.LayoutParams), which keeps width and height and makes the
        // child overflowable.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, true);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, true);
    }

    /**
     * Layout parameters made in code (width, height) are not overflowable: such views (the
     * overflow button) always show. Inflated and default ones are.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean overflowable;
        /**
         * Starts true, so a child shows even before a measure pass has set the flag.
         */
        boolean shown = true;

        public LayoutParams(int width, int height) {
            this(width, height, false);
        }

        LayoutParams(int width, int height, boolean overflowable) {
            super(width, height);
            this.overflowable = overflowable;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.overflowable = true;
        }
    }
}
