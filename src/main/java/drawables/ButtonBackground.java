/*
 * A stateful drawable that fills a rounded rectangle path. onBoundsChange rebuilds the path for
 * the new size with corners chosen by position. onStateChange swaps the paint color between normal
 * and pressed and then redraws.
 */
package drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of the home screen's buttons: a rounded rectangle, darker while pressed. Left and
 * Right round only their outer corners, so two buttons side by side form one bar.
 */
public class ButtonBackground extends Drawable {

    public enum Position { Left, Right, Single }

    private static final int NORMAL = 0xffe8e8e8, PRESSED = 0xffb8b8b8;
    /**
     * The radius is in raw pixels and is not scaled by display density.
     */
    private static final float RADIUS = 16f;

    private final Position position;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean pressed;

    public ButtonBackground(Position position) {
        this.position = position;
        paint.setColor(NORMAL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Radii run clockwise from top-left, each corner as an x and y pair. Left sets r to 0 so
        // only top-left and bottom-left are rounded; for example, Left gives
        // {16,16,0,0,0,0,16,16}.
        float l = position == Position.Right ? 0 : RADIUS;
        float r = position == Position.Left ? 0 : RADIUS;
        path.reset();
        path.addRoundRect(new RectF(bounds), new float[] {l, l, r, r, r, r, l, l}, Path.Direction.CW);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean now = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) now = true;
        }
        // Returning false when the pressed flag is unchanged tells the caller no redraw is needed.
        // Other states, such as focused, never change the color.
        if (now == pressed) return false;
        pressed = now;
        paint.setColor(pressed ? PRESSED : NORMAL);
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
