/*
 * Provides static helpers that read theme attributes through MaterialAttributes and blend colors
 * with ColorUtils. The resolving helpers either fall back to a default or throw when an attribute
 * is missing. blendViewColors resolves two attributes, scales the overlay's alpha by an opacity
 * and composites it over the base color.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeAttrs {

    public static int resolveAttribute(Context context, int resName, int defaultValue) {
        // A null TypedValue means the theme does not define the attribute, so the default is used.
        TypedValue typedValue = MaterialAttributes.resolve(context, resName);
        if (typedValue != null) {
            // Returns the raw data word, such as a color int, without following resource
            // references.
            return typedValue.data;
        }
        return defaultValue;
    }

    public static int resolveAttrByName(Context context, int styleResId, String name) {
        // Unlike resolveAttribute, a missing attribute throws instead of yielding a default.
        return MaterialAttributes.resolveOrThrow(context, styleResId, name);
    }

    public static int resolveViewAttr(View view, int attrRes) {
        return MaterialAttributes.resolveOrThrow(view, attrRes);
    }

    public static int resolveViewAttrOrDefault(View view, int resName, int defaultValue) {
        Context ctx = view.getContext();
        // Resolves against the view's context, so a themed context on the view applies.
        return resolveAttribute(ctx, resName, defaultValue);
    }

    /**
     * The argument order is swapped on purpose: ColorUtils.compositeColors receives the new color first
     * and the existing color second.
     */
    public static int overlayColor(int existingColor, int newColor) {
        return ColorUtils.compositeColors(newColor, existingColor);
    }

    public static int blendWithAlpha(int baseColor, int overlayColor, float opacity) {
        // For example, an overlay of 0x80FF0000 (alpha 128) at opacity 0.5 gets alpha round(64.0)
        // = 64, giving 0x40FF0000 before it is composited over the base.
        int modifiedOverlay = ColorUtils.setAlphaComponent(overlayColor, Math.round((float) Color.alpha(overlayColor) * opacity));
        return overlayColor(baseColor, modifiedOverlay);
    }

    public static int blendViewColors(View view, int baseRes, int overlayRes, float opacity) {
        // Both colors use the throwing resolver, so a missing attribute fails instead of blending
        // a default.
        int baseColor = resolveViewAttr(view, baseRes);
        int overlayColor = resolveViewAttr(view, overlayRes);
        return blendWithAlpha(baseColor, overlayColor, opacity);
    }
}
