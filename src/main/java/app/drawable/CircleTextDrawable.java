/*
 * Draws a white disc with a half-transparent black outline, centered in its bounds, with a text
 * label centered inside it. The label comes from formatText applied to the value set through
 * setValue. The constructor takes the intrinsic size, which is used for both width and height,
 * plus the text color and text size, and it prepares the three Paints that draw reuses.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleTextDrawable extends Drawable implements TintableDrawable {
    public final Paint fillPaint;
    public final Paint ringPaint;
    public final Paint textPaint;
    public int value;
    public int size;

    /**
     * The parameters are the intrinsic size in pixels, the text color, and the text size in
     * pixels.
     */
    public CircleTextDrawable(int i, int i2, int i3) {
        size = i;
        Paint paint = new Paint();
        ringPaint = paint;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; Integer.MIN_VALUE as ARGB is black at half alpha.
        paint.setFlags(1);
        ringPaint.setColor(Integer.MIN_VALUE);
        ringPaint.setStyle(Paint.Style.STROKE);
        Paint paint2 = new Paint();
        fillPaint = paint2;
        paint2.setStyle(Paint.Style.FILL);
        // -1 is 0xFFFFFFFF, opaque white.
        fillPaint.setColor(-1);
        fillPaint.setFlags(1);
        Paint paint3 = new Paint();
        textPaint = paint3;
        paint3.setColor(i2);
        textPaint.setTextSize(i3);
    }

    @Override // app.drawable.TintableDrawable
    public void setValue(int value2) {
        this.value = value2;
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        // The radius is half the shorter side, e.g. 100x60 bounds give a radius of 30.
        int min = Math.min(width, height) / 2;
        float f = centerX;
        float f2 = centerY;
        // The fill is drawn first so the stroked outline stays visible on top.
        canvas.drawCircle(f, f2, min, fillPaint);
        canvas.drawCircle(f, f2, min, ringPaint);
        String formatText = formatText(value);
        Rect rect = new Rect();
        textPaint.getTextBounds(formatText, 0, formatText.length(), rect);
        int width2 = rect.width();
        // The text is centered using its measured bounds, e.g. 20x10 text around center (50,30) is
        // drawn at x 40 with its baseline at 35.
        canvas.drawText(formatText, (centerX - (width2 / 2)), (centerY + (rect.height() / 2)), textPaint);
    }

    public String formatText(int i) {
        throw null;
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // -2 equals PixelFormat.TRANSPARENT.
        return -2;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        return size;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        return size;
    }
}
