/*
 * Draws a round slider thumb filled with the color of the color temperature at its current
 * position. Callers move the thumb with setPosition and switch to the larger pressed radius with
 * setPressed. Both trigger a redraw, and draw recomputes the fill color from position every time.
 */
package app.cluster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.slv.smarthome.R;

import color.ColorMath;

public class ColorTempThumbDrawable extends Drawable {

	public final Paint paint;
	public final int size;
	public final int radius;
	public final int pressedRadius;
	public boolean pressed;
	public float position;

	public ColorTempThumbDrawable(Context context) {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		radius        = context.getResources().getDimensionPixelSize(R.dimen.color_temp_thumb_radius);
		pressedRadius = context.getResources().getDimensionPixelSize(R.dimen.color_temp_thumb_radius_pressed);

		// Sizing to the larger radius keeps the circle inside its intrinsic bounds in both states:
		// radius 10 and pressed radius 14 give size 28.
		final int max = Math.max(radius, pressedRadius);
		size          = max * 2;
	}

	public void setPressed(boolean on) {
		// Redraws only when the pressed state actually changes; setPosition always redraws.
		if (pressed != on) {
			pressed = on;
			invalidateSelf();
		}
	}

	public void setPosition(float position) {
		this.position = position;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(ColorMath.toArgb(ColorMath.temperatureToRgb(position)));

		final Rect bounds = getBounds();
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), pressed ? pressedRadius : radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		// no operation
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// no operation
	}

	/**
	 * Reported as translucent because the circle leaves the corners of its square bounds
	 * uncovered.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}
}
