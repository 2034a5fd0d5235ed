/*
 * Reads a text appearance style once, in the constructor, then applies size, color, shadow, letter
 * spacing and a typeface to a TextPaint. The typeface has three sources. resolveTypeface falls
 * back to the family name or the android:typeface enum, loadFontResource loads the font resource
 * synchronously, and fetchFontAsync requests it through a ResourcesCompat callback. applyTextPaint
 * goes through applyTextAppearance, which loads synchronously when isFontAvailable and otherwise
 * applies the fallback at once and re-applies the typeface when the font arrives. The typeface and
 * fontLoaded fields are state shared by all these paths.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Holds text attributes read once from a text appearance style, and resolves and applies the
 * typeface either synchronously or through ResourcesCompat.
 */
public class TextAppearance {
    /**
     * Pixel size from getDimension; 0 when the style sets none.
     */
    public float textSize;
    public final String fontFamily;
    public final int textStyle;
    /**
     * Set after any finished load attempt, success or failure; from then on loadFontResource
     * returns the stored typeface and fetchFontAsync reports it immediately.
     */
    public boolean fontLoaded = false;
    public Typeface typeface;
    public final ColorStateList textColor;
    /**
     * The android:typeface enum value, default 1, which resolveTypeface maps to a system family.
     */
    public final int fontFamilyIndex;
    public final int fontResourceId;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;


    public TextAppearance(Context context, int id) {
        TypedArray a = context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0.f);
        textColor = AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_textColor);
        // Read but not kept
        AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorHint);
        AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorLink);
        textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        fontFamilyIndex = a.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // AttributeReader picks between the app and android fontFamily indices; the chosen index
        // is read both as a resource id and as a plain name string.
        int fontFamilyResourceId = AttributeReader.getIndexWithValue(a, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        // 0 means there is no font resource, and fetchFontAsync then completes synchronously with
        // the fallback.
        fontResourceId = a.getResourceId(fontFamilyResourceId, 0);
        fontFamily = a.getString(fontFamilyResourceId);
        a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = AttributeReader.getColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.f);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.f);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.f);
        a.recycle();
        // Letter spacing is read only on API 21+, matching the only API where applyTypefaceToPaint
        // sets it.
        if (Build.VERSION.SDK_INT >= 21) {
            a = context.obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
            int index = R.styleable.MaterialTextAppearance_android_letterSpacing;
            // hasValue separates "unset" from an explicit 0, so an unset style leaves the paint's
            // spacing alone.
            hasLetterSpacing = a.hasValue(index);
            letterSpacing = a.getFloat(index, 0.f);
            a.recycle();
        } else {
            hasLetterSpacing = false;
            letterSpacing = 0.f;
        }
    }

    public final void resolveTypeface() {
        // A family name is tried first; the enum fallback below is used only if no typeface
        // resulted.
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            // 1 maps to sans-serif, 2 to serif, 3 to monospace, and anything else to the default;
            // e.g. index 2 with textStyle 1 gives bold serif.
            switch (fontFamilyIndex) {
                default:
                    typeface = Typeface.DEFAULT;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    public Typeface getResolvedTypeface() {
        resolveTypeface();
        return typeface;
    }

    public Typeface loadFontResource(Context context) {
        if (fontLoaded) {
            return typeface;
        }
        // A restricted context skips the resource load and goes straight to the fallback.
        if (!context.isRestricted()) {
            try {
                // Exceptions in the first catch pass silently and any other is logged; either way
                // resolveTypeface supplies a typeface.
                typeface = ResourcesCompat.getFont(context, fontResourceId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException unused) {
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        // A successful load leaves typeface non-null, so this only fills in the fallback.
        resolveTypeface();
        fontLoaded = true;
        return typeface;
    }

    public void applyFontAsync(Context context, TextPaint textPaint, TextAppearanceFontCallback fontResultCallback) {
        // The fallback is applied now so the paint has a usable typeface while the font is
        // pending.
        applyTypefaceToPaint(textPaint, getResolvedTypeface());
        fetchFontAsync(context, new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface, boolean ready) {
                // The paint is updated again with the delivered font before the caller is told.
                applyTypefaceToPaint(textPaint, typeface);
                fontResultCallback.onFontRetrieved(typeface, ready);
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                fontResultCallback.onFontRetrievalFailed(reason);
            }
        });
    }

    public void fetchFontAsync(Context context, final TextAppearanceFontCallback fontResultCallback) {
        // When the font is cached or synchronous loading is configured, loadFontResource completes
        // here; otherwise only the fallback is set.
        if (isFontAvailable(context)) {
            loadFontResource(context);
        } else {
            resolveTypeface();
        }
        // With no resource there is nothing to fetch, so the fallback is reported as final.
        if (fontResourceId == 0) {
            fontLoaded = true;
        }
        if (fontLoaded) {
            // ready is true on this synchronous path and false when the font arrives through the
            // callback.
            fontResultCallback.onFontRetrieved(typeface, true);
            return;
        }
        try {
            ResourcesCompat.getFont(context, fontResourceId, new ResourcesCompat.FontCallback() {
                @Override
                public void onFontRetrievalFailed(int reason) {
                    fontLoaded = true;
                    fontResultCallback.onFontRetrievalFailed(reason);
                }

                @Override
                public void onFontRetrieved(Typeface typeface2) {
                    typeface = Typeface.create(typeface2, textStyle);
                    fontLoaded = true;
                    fontResultCallback.onFontRetrieved(typeface, false);
                }
            }, null);
        } catch (Resources.NotFoundException unused) {
            // Failures also set fontLoaded, so later calls report the fallback instead of
            // requesting again.
            fontLoaded = true;
            fontResultCallback.onFontRetrievalFailed(1);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            fontLoaded = true;
            fontResultCallback.onFontRetrievalFailed(-3);
        }
    }

    public final boolean isFontAvailable(Context context) {
        // This is true when synchronous loading is configured; otherwise it is true only if
        // ResourcesCompat already caches the font, and never when the id is 0.
        if (!TextAppearanceConfig.shouldLoadFontSynchronously()) {
            int id = fontResourceId;
            return (id != 0 ? ResourcesCompat.getCachedFont(context, id) : null) != null;
        }
        return true;
    }

    public void applyTextPaint(Context context, TextPaint textPaint, TextAppearanceFontCallback fontResultCallback) {
        applyTextAppearance(context, textPaint, fontResultCallback);
        int color = 0;
        if (textColor != null) {
            // The color is picked for the paint's drawableState; black is used when the style has
            // no text color.
            color = textColor.getColorForState(textPaint.drawableState, textColor.getDefaultColor());
        } else {
            color = Color.BLACK;
        }
        textPaint.setColor(color);
        // Shadow color 0, which is transparent, is used when none is set.
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, (shadowColor != null ? shadowColor.getColorForState(textPaint.drawableState, shadowColor.getDefaultColor()) : 0));
    }

    public void applyTextAppearance(Context context, TextPaint textPaint, TextAppearanceFontCallback fontResultCallback) {
        if (isFontAvailable(context)) {
            applyTypefaceToPaint(textPaint, loadFontResource(context));
        } else {
            applyFontAsync(context, textPaint, fontResultCallback);
        }
    }

    public void applyTypefaceToPaint(TextPaint textPaint, Typeface typeface2) {
        textPaint.setTypeface(typeface2);
        // Emulate the requested style bits the typeface does not provide
        int i = textStyle & (~typeface2.getStyle());
        textPaint.setFakeBoldText((i & 1) != 0);
        textPaint.setTextSkewX((i & 2) != 0 ? -0.25f : 0.f);
        // The size is set here as well, so the async re-application also sets it.
        textPaint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= 21 && hasLetterSpacing) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }
}
