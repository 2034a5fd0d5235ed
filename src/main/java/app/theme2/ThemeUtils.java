package app.theme2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeUtils
{
	/**
	 * Order matters: resolveThemeOverlay reads android:theme at index 0 and the second attribute
	 * at index 1.
	 */
	public static final int[] THEME_ATTRS = new int[]{ android.R.attr.theme, R.attr.theme };
	public static final int[] STYLE_ATTRS = new int[]{ R.attr.materialThemeOverlay };

	// Prefers the android:theme attribute and falls back to the second attribute
	public static int resolveThemeOverlay(final Context context, final AttributeSet attrs)
	{
		final TypedArray arr = context.obtainStyledAttributes(attrs, THEME_ATTRS);
		final int androidTheme = arr.getResourceId(0, 0x0);
		// getResourceId falls back to 0 when an attribute is absent, so 0 means "not set".
		final int customTheme = arr.getResourceId(1, 0x0);
		arr.recycle();
		final int resId;
		// When both attributes are set, android:theme wins.
		resId = androidTheme == 0x0 ? customTheme : androidTheme;
		return resId;
	}

	public static int readStyleResource(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		final TypedArray arr = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
		final int resId = arr.getResourceId(0, 0x0);
		arr.recycle();
		return resId;
	}

	// Wraps the context in the style's theme unless it already uses that theme
	public static Context createThemedContext(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		final int resId;
		resId = readStyleResource(context, attrs, defStyleAttr, defStyleRes);
		final boolean alreadyThemed;
		// Skips stacking a second ContextThemeWrapper when the context is already one whose theme is resId.
		alreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == resId;
		final Context themedContext;
		// A resId of 0 means no style was found, so the context is returned unchanged.
		if (resId == 0x0 || alreadyThemed)
		{
			themedContext = context;
		}
		else
		{
			themedContext = new ContextThemeWrapper(context, resId);
			final int resId2;
			resId2 = resolveThemeOverlay(context, attrs);

			// applyStyle with force true lets the overlay's values replace those the theme already
			// holds.
			if (resId2 != 0x0)
			{
				themedContext.getTheme()
							 .applyStyle(resId2, true);
			}
		}
		return themedContext;
	}
}
