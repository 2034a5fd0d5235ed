/*
 * A view that maps horizontal position to hue (0 to 360) and vertical position to saturation (1 at
 * top, 0 at bottom). It paints that map with HueDrawable, inset by half the thumb size, and draws
 * an optional thumb at the current hue and saturation. Each touch is converted by
 * pointToHueSaturation, stored, redrawn around the thumb and reported to the listener. A cancelled
 * gesture restores the values saved on ACTION_DOWN. setHueSaturation and setRGBColor change state
 * without notifying or invalidating.
 */
package de.brileno.colorselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.drawable.ColorUtils;

public class HSColorSelector extends View {

    public static class HueDrawable extends Drawable {

        /**
         * Seven evenly spaced stops; red repeats at the end so the right edge wraps back to hue 0.
         */
        public static final int[] HUE_COLORS = new int[]{
                0xffff0000, 0xffffff00,
                0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000};
        public static final float[] HUE_POSITIONS = new float[]{
                0.0f / 6, 1.0f / 6, 2.0f / 6, 3.0f / 6, 4.0f / 6, 5.0f / 6, 6.0f / 6};

        public final Paint paint = new Paint();

        public HueDrawable() {
            super();

            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void setAlpha(int alpha) {
            // not supported
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // not supported
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRect(getBounds(), paint);
        }

        @Override
        public void onBoundsChange(Rect bounds) {
            // Gradient coordinates are absolute canvas positions, so the shaders are rebuilt
            // whenever the bounds change.
            final LinearGradient rainbow = new LinearGradient(
                    bounds.left, 0, bounds.right, 0, HUE_COLORS, HUE_POSITIONS, Shader.TileMode.CLAMP);
            final LinearGradient brightness = new LinearGradient(
                    0, bounds.top, 0, bounds.bottom, 0xFF000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);

            // SCREEN computes 1-(1-a)(1-b): black at the top leaves the pure hue, and white at the
            // bottom turns everything white, so downward means less saturation.
            final ComposeShader composeShader =
                    new ComposeShader(rainbow, brightness, PorterDuff.Mode.SCREEN);

            this.paint.setShader(composeShader);
        }
    }

    public final HueDrawable hueDrawable = new HueDrawable();

    public float hue;
    public float saturation;

    /**
     * Snapshot taken on ACTION_DOWN and restored on ACTION_CANCEL.
     */
    public float downHue;
    public float downSaturation;

    public Drawable thumb;

    public OnColorChangeListener changeListener;

    public HSColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public interface OnColorChangeListener {

        public void onColorChanged(float hue, float saturation);
    }

    /**
     * Example: width 300 with a 20px thumb leaves 280; x=150 shifts to 140, so hue = 360*140/280 =
     * 180. Clamping to width-1 keeps hue just below 360 (at most about 358.7). Saturation stays
     * above 0, since the bottom row gives 1/height.
     */
    public final float[] pointToHueSaturation(float x, float y) {
        int width = this.getWidth();
        int height = this.getHeight();

        int thumbWidth = 0;
        int thumbHeight = 0;

        if (thumb != null) {
            thumbWidth = thumb.getIntrinsicWidth();
            thumbHeight = thumb.getIntrinsicHeight();

            width -= thumbWidth;
            height -= thumbHeight;
        }

        // center thumb onto point
        x -= (thumbWidth / 2.0f);
        y -= (thumbHeight / 2.0f);

        final float hue = 360.0f * (Math.min(Math.max(x, 0), width - 1) / width);
        final float saturation = 1.0f - (Math.min(Math.max(y, 0), height - 1) / height);

        return new float[]{hue, saturation};
    }

    /**
     * Returns the inner bounds available for the gradient
     */
    public Rect getGradientBounds() {
        final int width = this.getWidth();
        final int height = this.getHeight();

        int thumbWidth = 0;
        int thumbHeight = 0;

        if (thumb != null) {
            thumbWidth = thumb.getIntrinsicWidth();
            thumbHeight = thumb.getIntrinsicHeight();
        }

        // The gradient is inset by half the thumb on each side, so the thumb's center can reach
        // every edge of it.
        return new Rect(thumbWidth / 2, thumbHeight / 2, width - thumbWidth / 2, height - thumbHeight / 2);
    }

    /**
     * Returns the bounds for an actual thumb, or null if there is no thumb
     */
    public Rect getThumbBounds() {
        if (thumb == null) {
            return null;
        }

        final int width = this.getWidth();
        final int height = this.getHeight();

        int thumbWidth = thumb.getIntrinsicWidth();
        int thumbHeight = thumb.getIntrinsicHeight();

        // Inverse of pointToHueSaturation: hue 180 on width 300 with a 20px thumb gives left 140,
        // so the thumb spans 140–160 and is centered on the touched x=150.
        int currentX = Math.round(this.hue / 360.0f * (width - thumbWidth));
        int currentY = Math.round((1.0f - this.saturation) * (height - thumbHeight));

        return new Rect(currentX, currentY, currentX + thumbWidth, currentY + thumbHeight);
    }

    public final void initView(Context context) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public final void notifyChange() {
        if (changeListener != null) {
            changeListener.onColorChanged(hue, saturation);
        }
    }

    /**
     * Does not invalidate or call the listener, so callers must update dependent views themselves.
     */
    public void setHueSaturation(float hue, float saturation) {
        this.hue = hue;
        this.saturation = saturation;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bounds are recomputed on every draw, so size or thumb changes take effect without extra
        // bookkeeping.
        hueDrawable.setBounds(getGradientBounds());
        hueDrawable.draw(canvas);

        if (thumb != null) {
            thumb.setBounds(getThumbBounds());
            thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hue and saturation are overwritten for every action before the switch, including actions
        // that fall to default.
        final float[] hs = pointToHueSaturation(event.getX(), event.getY());

        this.hue = hs[0];
        this.saturation = hs[1];

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downHue = this.hue;
                downSaturation = this.saturation;

                if (thumb != null) {
                    // Repaints the old thumb area (bounds from the last draw) and the new area
                    // derived from the updated hue and saturation.
                    invalidate(thumb.getBounds());
                    invalidate(getThumbBounds());
                }

                notifyChange();

                return true;

            case MotionEvent.ACTION_UP:
                if (thumb != null) {
                    invalidate(thumb.getBounds());
                    invalidate(getThumbBounds());
                }

                notifyChange();

                return true;

            case MotionEvent.ACTION_MOVE:
                if (thumb != null) {
                    invalidate(thumb.getBounds());
                    invalidate(getThumbBounds());
                }

                notifyChange();

                return true;

            case MotionEvent.ACTION_CANCEL:
                this.hue = downHue;
                this.saturation = downSaturation;

                notifyChange();

                return true;

            default:
                return false;
        }
    }

    public void setChangeListener(OnColorChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setRGBColor(int color) {
        // Only hue and saturation are kept; brightness is dropped and nothing is redrawn or
        // notified.
        final float[] hsv = ColorUtils.rgbToHsv(color);

        this.hue = hsv[0];
        this.saturation = hsv[1];
    }

    public void setThumbDrawable(Drawable d) {
        this.thumb = d;

        invalidate();
    }
}
