package de.brileno.rangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.MathUtils;
import app.drawable.TintableDrawable;
import util.Preconditions;

/**
 * Slider with up to two thumbs on one track. The integer range [minValue, maxValue] is recomputed
 * from the active thumbs on every draw. Pixel positions are measured from the track start, which
 * is thumbOffset right of the left padding.
 */
public class RangeSlider extends View {

    /**
     * min and max bound dragging of this thumb only. A thumb counts only when it has a drawable
     * and is visible.
     */
    public static class Thumb {
        public Drawable drawable;
        public int halfWidth;
        public int min;
        public int max;
        public int value;

        public boolean visible;

        public boolean isActive() {
            return (drawable != null) && visible;
        }

        public void setDrawable(Drawable d) {
            this.drawable = d;

            if (d != null) {
                // A null drawable keeps the previous halfWidth.
                this.halfWidth = d.getIntrinsicWidth() / 2;
            }
        }
    }

    public Drawable sliderBackground;

    /**
     * Index 0 tints the track below the lower thumb, 1 the part between the thumbs, and 2 the part
     * above the upper thumb.
     */
    public ColorFilter[] filters;

    public Thumb lowerThumb = new Thumb();
    public Thumb upperThumb = new Thumb();

    public OnRangeChangeListener changeListener;

    public Thumb pressedThumb;
    public int step;
    public int minimumDeadBand;

    public int activePointerId;
    public int minValue;
    public int maxValue;

    public int thumbOffset;
    public int rightOffset;

    public boolean isDragging;

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    public final void drawBackground(Canvas c, int width, int height) {
        if (sliderBackground == null) {
            return;
        }

        c.save();

        // Translating here makes the segment coordinates match valueToPixel.
        c.translate(thumbOffset + getPaddingLeft(), getPaddingTop());

        // The width and height parameters are replaced by the track size.
        width = getWidth() - thumbOffset - rightOffset - getPaddingLeft() - getPaddingRight();
        height = getHeight() - getPaddingTop() - getPaddingBottom();

        sliderBackground.setBounds(0, 0, width, height);

        if (filters == null) {
            c.clipRect(0, 0, width, height);
            sliderBackground.draw(c);
        } else {
            if (lowerThumb.isActive() && upperThumb.isActive()) {
                drawSegment(c, filters[0], 0, valueToPixel(lowerThumb.value), height);
                drawSegment(c, filters[1], valueToPixel(lowerThumb.value), valueToPixel(upperThumb.value), height);
                drawSegment(c, filters[2], valueToPixel(upperThumb.value), valueToPixel(maxValue), height);
            } else if (lowerThumb.isActive()) {
                drawSegment(c, filters[0], 0, valueToPixel(lowerThumb.value), height);
                drawSegment(c, filters[1], valueToPixel(lowerThumb.value), valueToPixel(maxValue), height);
            } else if (upperThumb.isActive()) {
                // With only the upper thumb, segment 1 covers the span from the track start to the
                // upper thumb.
                drawSegment(c, filters[1], 0, valueToPixel(upperThumb.value), height);
                drawSegment(c, filters[2], valueToPixel(upperThumb.value), valueToPixel(maxValue), height);
            }
        }

        c.restore();
    }

    public final void drawSegment(Canvas c, ColorFilter filter, int minX, int maxX, int height) {
        c.save();

        c.clipRect(minX, 0, maxX, height);
        sliderBackground.setColorFilter(filter);
        sliderBackground.draw(c);

        c.restore();
    }

    public final void drawThumb(Canvas c, Thumb thumb) {
        final Drawable d = thumb.drawable;

        if (d instanceof TintableDrawable) {
            ((TintableDrawable) d).setValue(thumb.value);
        }

        final int top = getPaddingTop();
        final int left = getPaddingLeft();

        final int width = thumb.drawable.getIntrinsicWidth();
        final int height = thumb.drawable.getIntrinsicHeight();

        final int x = valueToPixel(thumb.value) + thumbOffset + left;
        // Vertical centre of the area inside the padding.
        final int y = (getHeight() - top - getPaddingBottom()) / 2 + top;

        // The bounds form a square of side intrinsic height centred on the value. Example: height
        // 24 at x 100 spans 88..112.
        thumb.drawable.setBounds(x - height / 2, y - height / 2, x + height / 2, y + height / 2);

        c.save();
        d.draw(c);
        c.restore();
    }

    /**
     * The listener is notified only here, once per release, not during the drag.
     */
    public final void onRelease(MotionEvent event) {
        if (step > 1) {
            moveThumb(event);

            if (pressedThumb == lowerThumb) {
                // for discrete steps: verify that the dead band is met
                snapThumb(lowerThumb, 0);
                // Offset 0 rounds to the nearest step. With step 5, 12 becomes 10 and 13 becomes
                // 15.
                snapThumb(upperThumb, 0);

                if (minimumDeadBand == 0) {
                    lowerThumb.value = upperThumb.value;
                } else {
                    if ((upperThumb.value - lowerThumb.value) < minimumDeadBand) {
                        upperThumb.value = lowerThumb.value + minimumDeadBand;

                        // Offset 0.5 rounds up, so the gap stays at least the dead band. Example:
                        // lower 10, band 7, step 5 gives 17, and round(3.4 + 0.5) * 5 = 20.
                        snapThumb(upperThumb, 0.5f);
                    }
                }
            } else if (pressedThumb == upperThumb) {
                // for discrete steps: verify that the dead band is met
                snapThumb(lowerThumb, 0);
                snapThumb(upperThumb, 0);

                if (minimumDeadBand == 0) {
                    upperThumb.value = lowerThumb.value;
                } else {
                    if ((upperThumb.value - lowerThumb.value) < minimumDeadBand) {
                        lowerThumb.value = upperThumb.value - minimumDeadBand;

                        snapThumb(lowerThumb, -0.5f);
                    }
                }
            } else {
                Preconditions.unreachable();
            }
        } else {
            if (pressedThumb == lowerThumb) {
                // for continuous steps: verify that the dead band is met
                if (minimumDeadBand == 0) {
                    lowerThumb.value = upperThumb.value;
                }
            } else if (pressedThumb == upperThumb) {
                // for continuous steps: verify that the dead band is met
                if (minimumDeadBand == 0) {
                    upperThumb.value = lowerThumb.value;
                }
            }
            moveThumb(event);
        }

        isDragging = false;
        onStopDrag();

        setPressed(false);

        pressedThumb = null;
        invalidate();

        if (changeListener != null) {
            changeListener.onRangeChanged(this, lowerThumb.value, upperThumb.value);
        }
    }

    public void setSegmentFilters(ColorFilter mainFilter, ColorFilter valueFilter, ColorFilter bonusFilter) {
        this.filters = new ColorFilter[]{mainFilter, valueFilter, bonusFilter};
    }

    /**
     * Snaps the given thumb to its nearest integer multiple of the step.
     *
     * @param thumb the thumb to snap
     * @param offset offset added (in steps) before rounding
     */
    public final void snapThumb(Thumb thumb, float offset) {
        // Called only when step > 1, so the division is well defined.
        thumb.value = Math.round((float) thumb.value / step + offset) * step;
    }

    public final Thumb getThumbAt(int x) {
        // The lower thumb is tested first, so when the thumbs overlap it wins.
        if (lowerThumb.isActive() && isTouchingThumb(x, lowerThumb)) {
            return lowerThumb;
        }

        if (upperThumb.isActive() && isTouchingThumb(x, upperThumb)) {
            return upperThumb;
        }

        return null;
    }

    public final boolean isTouchingThumb(int x, Thumb thumb) {
        int thumbPos = valueToPixel(thumb.value) + getPaddingLeft() + thumbOffset;

        // Strict bounds: the hit zone is 2 * dpToPx(halfWidth) wide, centred on the thumb, with
        // the edges excluded.
        if (x < (thumbPos + MathUtils.dpToPx(thumb.halfWidth))) {
            if (x > (thumbPos - MathUtils.dpToPx(thumb.halfWidth))) {
                return true;
            }
        }

        return false;
    }

    public final void moveThumb(MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        // Returns without change if the tracked pointer is not in this event.
        if (pointerIndex == -1) {
            return;
        }

        // deduce value for current X position. In practice the total
        // physical range is offset by half thumb width on both edges so that
        // the thumbs dont "hang" over the edges. Correct for this effect.
        float pixelPos = event.getX(pointerIndex) - thumbOffset - getPaddingLeft();
        // The cast truncates toward zero, so small negative positions still map to minValue.
        int value = pixelToValue((int) pixelPos);

        // Clamped to the pressed thumb's own limits, not the whole view range.
        if (value < pressedThumb.min) {
            value = pressedThumb.min;
        }

        if (value > pressedThumb.max) {
            value = pressedThumb.max;
        }

        pressedThumb.value = value;

        // The coupling applies only when both thumbs are active. A dead band of 0 moves the thumbs
        // together; otherwise the other thumb is pushed to keep the gap, without applying its own
        // min/max.
        if (lowerThumb.isActive() && upperThumb.isActive()) {
            if (pressedThumb == lowerThumb) {
                if (minimumDeadBand == 0) {
                    upperThumb.value = lowerThumb.value;
                } else {
                    if (lowerThumb.value > (upperThumb.value - minimumDeadBand)) {
                        upperThumb.value = lowerThumb.value + minimumDeadBand;
                    }
                }
            }

            if (pressedThumb == upperThumb) {
                if (minimumDeadBand == 0) {
                    lowerThumb.value = upperThumb.value;
                } else {
                    if (upperThumb.value < (lowerThumb.value + minimumDeadBand)) {
                        lowerThumb.value = upperThumb.value - minimumDeadBand;
                    }
                }
            }
        }

        invalidate();
    }

    public final int pixelToValue(int x) {
        final int length = maxValue - minValue;
        // Pixels per value unit. Example: width 320, no padding, offsets 10 and 10 gives 300 / 100
        // = 3, so value 50 sits at pixel 150.
        final float stepWidth = (float) (getWidth() - getPaddingLeft() - getPaddingRight() - thumbOffset - rightOffset) / length;

        return (int) (x / stepWidth) + minValue;
    }

    public final int valueToPixel(int value) {
        final int length = maxValue - minValue;
        final float stepWidth = (float) (getWidth() - getPaddingLeft() - getPaddingRight() - thumbOffset - rightOffset) / length;

        return (int) ((value - minValue) * stepWidth);
    }

    public final void updateRange() {
        if (lowerThumb.isActive() && upperThumb.isActive()) {
            minValue = lowerThumb.min;
            maxValue = upperThumb.max;

            // Half a thumb is reserved at each end so that thumb centres stay inside the view at
            // the extremes.
            thumbOffset = MathUtils.dpToPx(lowerThumb.halfWidth);
            rightOffset = MathUtils.dpToPx(upperThumb.halfWidth);
        } else if (lowerThumb.isActive()) {
            minValue = lowerThumb.min;
            maxValue = lowerThumb.max;

            thumbOffset = MathUtils.dpToPx(lowerThumb.halfWidth);
            rightOffset = MathUtils.dpToPx(lowerThumb.halfWidth);
        } else if (upperThumb.isActive()) {
            minValue = upperThumb.min;
            maxValue = upperThumb.max;

            thumbOffset = MathUtils.dpToPx(upperThumb.halfWidth);
            rightOffset = MathUtils.dpToPx(upperThumb.halfWidth);
        } else {
            // With no active thumb, a 0..1 placeholder keeps the step width finite.
            minValue = 0;
            maxValue = 1;

            thumbOffset = 0;
            rightOffset = 0;
        }

        // Requires minValue < maxValue because pixelToValue and valueToPixel divide by the
        // difference.
        Preconditions.checkArgument(minValue < maxValue);
    }

    @Override
    public void onDraw(Canvas c) {
        updateRange();

        final int h = getHeight();
        final int w = getWidth();

        drawBackground(c, w, h);

        if (upperThumb.isActive()) {
            drawThumb(c, upperThumb);
        }

        // The lower thumb is drawn last so it appears on top, matching the hit test that prefers
        // it.
        if (lowerThumb.isActive()) {
            drawThumb(c, lowerThumb);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the superclass state is kept under "SUPER"; thumb values are not saved.
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("SUPER"));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("SUPER", super.onSaveInstanceState());
        return b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // pick the thumb under the touch point
                final Thumb t = getThumbAt((int) event.getX());
                if (t == null) {
                    // ignore this event
                    return true;
                }

                pressedThumb = t;

                isDragging = true;
                // Only the first pointer is tracked; other fingers cannot move a thumb.
                activePointerId = event.getPointerId(0);

                setPressed(true);
                onStartDrag();

                moveThumb(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    moveThumb(event);

                    // Keeps a scrolling parent from taking over the gesture mid-drag.
                    disallowParentIntercept();
                }

                break;

            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    onRelease(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Ends the drag only if the pointer that lifted is the one being tracked.
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId && isDragging) {
                    onRelease(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // end any drag movement
                if (isDragging) {
                    onRelease(event);
                }
        }

        return true;
    }

    /**
     * Sets the listener for range changes.
     *
     * @param changeListener the listener to notify
     */
    public void setChangeListener(OnRangeChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Sets the maximum value for the lower slider thumb.
     *
     * @param value the maximum value
     */
    public void setLowerMaximumValue(int value) {
        lowerThumb.max = value;
        invalidate();
    }

    /**
     * Sets the minimum value for the lower slider thumb.
     *
     * @param value the minimum value
     */
    public void setLowerMinimumValue(int value) {
        lowerThumb.min = value;
        invalidate();
    }

    /**
     * Sets the drawable to use for the lower slider thumb.
     *
     * @param thumb the drawable to use for the lower thumb
     */
    public void setLowerThumbDrawable(Drawable thumb) {
        lowerThumb.setDrawable(thumb);
        invalidate();
    }

    /**
     * Sets the visibility of the lower slider thumb drawable.<br>
     *
     * @param visible whether the thumb is visible
     */
    public void setLowerThumbVisibility(boolean visible) {
        lowerThumb.visible = visible;
        invalidate();
    }

    /**
     * Set the current value of the lower slider thumb.
     *
     * @param value the value to set for the lower slider thumb
     */
    public void setLowerValue(int value) {
        // Not clamped to min/max or the dead band, and there is no redraw while the thumb is
        // inactive.
        lowerThumb.value = value;

        if (lowerThumb.isActive()) {
            invalidate();
        }
    }

    /**
     * Sets the minimum distance the two slider thumbs must have from one another (measured in the current range).
     *
     * @param value the minimum distance that has to be maintained, 0 to keep both thumbs together
     */
    public void setMinimumDeadBand(int value) {
        this.minimumDeadBand = value;
        invalidate();
    }

    /**
     * Sets the drawable to install into this widget for the track of the slider.
     *
     * @param d the drawable to use
     */
    public void setSliderBackgroundDrawable(Drawable d) {
        this.sliderBackground = d;
        invalidate();
    }

    /**
     * Sets the maximum value for the upper slider thumb.
     *
     * @param value the maximum value
     */
    public void setUpperMaximumValue(int value) {
        upperThumb.max = value;
        invalidate();
    }

    public void setUpperMinimumValue(int value) {
        upperThumb.min = value;
        invalidate();
    }

    /**
     * Sets the drawable to use for the upper slider thumb.
     *
     * @param thumb the drawable to use for the upper thumb
     */
    public void setUpperThumbDrawable(Drawable thumb) {
        upperThumb.setDrawable(thumb);

        invalidate();
    }

    /**
     * Sets the visibility of the upper slider thumb drawable.<br>
     *
     * @param visible whether the thumb is visible
     */
    public void setUpperThumbVisibility(boolean visible) {
        upperThumb.visible = visible;
        invalidate();
    }

    /**
     * Sets the current value for the upper thumb.
     *
     * @param value the value to set for the upper thumb
     */
    public void setUpperValue(int value) {
        upperThumb.value = value;

        invalidate();
    }

    /**
     * Callback: called when a drag event has initiated.
     */
    public void onStartDrag() {
        // override to provide actual implementation
    }

    /**
     * Callback: called when a drag event has terminated.
     */
    public void onStopDrag() {
        // override to provide actual implementation
    }

    /**
     * onRelease passes the lower thumb value first and the upper thumb value second.
     */
    public interface OnRangeChangeListener {

        public void onRangeChanged(RangeSlider rangeSlider, int valueOne, int valueTwo);

    }
}
