/*
 * Builds background drawables for device states from three colors read once from app resources in
 * the constructor. Every create call returns a new drawable, so each view can get its own
 * instance, and createStateDrawable picks between the transparent and unknown-color layers from a
 * single flag.
 */
package app.cluster;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.slv.smarthome.R;

import drawable.EmptyDrawable;

public class ColorBackgrounds {

	public final int unknownColor;
	public final int onColor;
	public final int transparentColor;

	public ColorBackgrounds(Context context) {
		unknownColor     = context.getResources().getColor(R.color.device_unknown_red);
		onColor          = context.getResources().getColor(R.color.device_on_green);
		transparentColor = context.getResources().getColor(R.color.transparent);
	}

	/**
	 * An enabled state gets the transparent layer and a disabled state gets the unknown-color
	 * layer, so only disabled items are tinted.
	 */
	public Drawable createStateDrawable(boolean enabled) {
		return enabled
				? createTransparentDrawable()
				: createUnknownDrawable();
	}

	public Drawable createOnDrawable() {
		return new LayerDrawable(new Drawable[] {
				new ColorDrawable(onColor),
				new EmptyDrawable()
		});
	}

	public Drawable createUnknownColorDrawable() {
		return new ColorDrawable(unknownColor);
	}

	public Drawable createUnknownDrawable() {
		return new LayerDrawable(new Drawable[] {new ColorDrawable(unknownColor)});
	}

	public Drawable createTransparentDrawable() {
		return new LayerDrawable(new Drawable[] {new ColorDrawable(transparentColor)});
	}

}
