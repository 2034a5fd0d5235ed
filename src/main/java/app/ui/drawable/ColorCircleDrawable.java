/*
 * Draws, centered in its bounds, a half-transparent white disc with a grey outline and an opaque
 * center disc of half its radius. setHsv and setCenterColor both choose the center color and force
 * full alpha. The intrinsic width and height are twice the size argument.
 */
package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an outlined, translucent circle with a smaller center circle in the selected color.
 *
 */
public class ColorCircleDrawable extends Drawable {
    public final Paint outlinePaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final Paint centerPaint = new Paint();
    public final int size;

    public ColorCircleDrawable(int size) {
        this.size = size;
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(0xFFA0A0A0);
        outlinePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(0x80FFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(0xFF0000FF);
    }

    public void setHsv(float h, float s, float v) {
        int rgb = ColorUtils.hsvToColorWithValue(h, s, v);
        // setCenterColor forces full alpha again, so any alpha bits here have no effect.
        setCenterColor(0xFF000000 | rgb);
    }

    public void setCenterColor(int color) {
        centerPaint.setColor(0xFF000000 | color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Integer halves are taken before subtracting 1; e.g. bounds 41×30 give min(20, 15) − 1 =
        // 14, leaving a one-pixel margin.
        float radius = Math.min(
                bounds.width() / 2,
                bounds.height() / 2) - 1;
        // The fill is drawn before the outline so the outline sits on top.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, fillPaint);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, outlinePaint);
        // Example: radius 14 gives a center disc of radius 7.
        float cr = radius / 2;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), cr, centerPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getIntrinsicHeight() {
        // Example: size 12 reports 24 for both height and width.
        return size * 2;
    }

    @Override
    public int getIntrinsicWidth() {
        return size * 2;
    }

}
