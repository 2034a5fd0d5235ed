/*
 * Draws a bar of fixed height centered vertically in its bounds, in three layers. The first is a
 * solid fill, then a left-to-right gradient from transparent to opaque black, then a grey outline.
 * setHueSaturation sets the fill color and requests a redraw. onBoundsChange rebuilds the gradient
 * so it spans the current width.
 */
package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Rounded color bar, similar to a progress bar, but draws a gradient from
 * color to black, and takes two arguments: hue and saturation.
 */
public class ColorBarDrawable extends Drawable {
    public final Paint strokePaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final Paint gradientPaint = new Paint();
    public final int height;

    public ColorBarDrawable(int height) {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF888888);
        strokePaint.setStrokeWidth(3);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.height = height;
    }

    public void setHueSaturation(float h, float s) {
        // Value is fixed at 1, so the fill is the brightest color for that hue and saturation.
        int rgb = ColorUtils.hsvToColor(h, s);
        fillPaint.setColor(0xFF000000 | rgb);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds2 = getBounds();

        RectF bounds = new RectF(bounds2);
        // Example: bounds 40 high and height 20 give extra 20, trimming 10 from top and bottom;
        // shorter bounds are used whole.
        float extra = bounds.height() - height;
        if (extra > 0) {
            bounds.top += extra / 2;
            bounds.bottom -= extra / 2;
        }
        // Half the bar height gives semicircular ends when the bounds are at least that tall.
        float radius = height / 2.0f;
        // The gradient darkens the fill toward the right, and the outline is drawn last so it
        // stays on top.
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        canvas.drawRoundRect(bounds, radius, radius, gradientPaint);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        LinearGradient gradient = new LinearGradient(bounds.left, 0, bounds.right, 0,
                0x00000000, 0xFF000000, Shader.TileMode.CLAMP);
        gradientPaint.setShader(gradient);
    }
}
