/*
 * Draws the adapter's hint for the current progress only while the bar is pressed, centred
 * horizontally at the progress position along the track, at the top of the view. The hint is asked
 * for again on every draw. Setting an adapter requests a redraw.
 */
package de.brileno.seekbarhint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that shows a hint text (e.g. "2700K") for its progress above the thumb while it is
 * dragged. The text comes from the HintAdapter.
 */
public class SeekBarHint extends SeekBar {

    public interface HintAdapter {
        String getHint(SeekBarHint seekBar, int progress);
    }

    private HintAdapter hintAdapter;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SeekBarHint(Context context) {
        super(context);
        init();
    }

    public SeekBarHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(0xff202020);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12 sp in pixels: scaledDensity includes the user's font scale, so a scaledDensity of 2.0
        // gives 24 px.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setHintAdapter(HintAdapter hintAdapter) {
        this.hintAdapter = hintAdapter;
        invalidate();
    }

    public String getHint() {
        return hintAdapter == null ? null : hintAdapter.getHint(this, getProgress());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String hint = isPressed() ? getHint() : null;
        // A max of 0 or less skips drawing, which also guards the division below.
        if (hint != null && getMax() > 0) {
            int track = getWidth() - getPaddingLeft() - getPaddingRight();
            // Maps progress linearly onto the padded track. For example, a 240 px view with 20 px
            // padding on each side has a 200 px track, so progress 50 of 100 gives x = 20 + 100 =
            // 120.
            float x = getPaddingLeft() + track * (float) getProgress() / getMax();
            // Ascent is negative, so a baseline at -ascent puts the top of the text at the view's
            // top edge.
            canvas.drawText(hint, x, -textPaint.ascent(), textPaint);
        }
    }
}
