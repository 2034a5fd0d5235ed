/*
 * A filled triangle drawable: onBoundsChange rebuilds the path inside the current bounds, and draw
 * only fills it. Its intrinsic size is 24 density-independent pixels converted to pixels.
 */
package drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An arrow icon: kind 1 points up, kind 2 points down.
 */
public class IconDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int kind;
    private final int size;

    public IconDrawable(Context context, int kind) {
        this.kind = kind;
        // For example, density 2.0 gives 48 pixels, and the cast drops any fraction.
        this.size = (int) (24 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xff404040);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float w = bounds.width(), h = bounds.height();
        // The triangle spans 30 to 70 percent of the height and 20 to 80 percent of the width. For
        // example, bounds 0,0 to 100,100 give kind 1 an apex at 50,30 and a base from 20,70 to
        // 80,70.
        float top = bounds.top + h * 0.3f, bottom = bounds.top + h * 0.7f;
        path.reset();
        // Any kind other than 1 draws the downward arrow.
        if (kind == 1) {
            path.moveTo(bounds.left + w * 0.5f, top);
            path.lineTo(bounds.left + w * 0.8f, bottom);
            path.lineTo(bounds.left + w * 0.2f, bottom);
        } else {
            path.moveTo(bounds.left + w * 0.2f, top);
            path.lineTo(bounds.left + w * 0.8f, top);
            path.lineTo(bounds.left + w * 0.5f, bottom);
        }
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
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
