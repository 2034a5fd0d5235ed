/*
 * A checkbox that wraps its context in a Material theme overlay and applies any buttonTint from
 * attributes. It can instead tint itself from the theme's surface, activated and on-surface
 * colors. The constructor only reads attributes and records useMaterialThemeColors. The
 * theme-based tint list is built lazily, cached, and applied on attach only when no other tint is
 * set.
 */
package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

  public static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

  /**
   * Rows line up with the colors array built below, and a negative ID means that state must be
   * absent. ColorStateList uses the first row that matches.
   */
  public static final int[][] STATE_LIST = new int[][] {
      new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
  };

  public ColorStateList materialTintList;
  public boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context is wrapped before super so attributes resolve against the overlay, and
    // getContext then returns the wrapped context.
    super(
        MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES),
        attrs,
        defStyleAttr);

    Context ctx = getContext();

    TypedArray a = ThemeEnforcement.obtainStyledAttributes(ctx, attrs,
        R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);

    int indexValue = R.styleable.MaterialCheckBox_buttonTint;

    // The tint from attribute buttonTint is applied only when the style or XML sets it.
    if (a.hasValue(indexValue)) {
      ColorStateList csl = MaterialResources.getColorStateList(ctx, a, indexValue);

      CompoundButtonCompat.setButtonTintList(this, csl);
    }

    indexValue = R.styleable.MaterialCheckBox_useMaterialThemeColors;

    useMaterialThemeColors = a.getBoolean(indexValue, false);

    // Recycled after both reads, so the TypedArray must not be used past this point.
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once and then reused, so later theme changes do not reach the cached list.
    if (materialTintList == null) {
      int[][] states = STATE_LIST;

      int[] colors = new int[states.length];

      int surface = MaterialColors.getColor(this, R.attr.colorSurface);
      int accent = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

      // Each color is the given color laid over surface at the stated alpha. Enabled and checked
      // uses the full accent, and enabled but unchecked uses on-surface at 0.54. Both disabled
      // rows use on-surface at 0.38.
      colors[0] = MaterialColors.layer(surface, accent, 1.0f);
      colors[1] = MaterialColors.layer(surface, onSurface, 0.54f);
      colors[2] = MaterialColors.layer(surface, onSurface, 0.38f);
      colors[3] = MaterialColors.layer(surface, onSurface, 0.38f);

      materialTintList = new ColorStateList(states, colors);
    }

    return materialTintList;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The constructor only records the flag; the tint is applied here, and only while getButtonTintList(this)
    // returns null.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean value) {
    // True replaces any tint already set, including one from buttonTint, because this call does
    // not check for an existing list the way onAttachedToWindow does.
    useMaterialThemeColors = value;

    // False hands null to setButtonTintList instead of a list.
    ColorStateList csl = value ? getMaterialThemeColorsTintList() : null;

    CompoundButtonCompat.setButtonTintList(this, csl);
  }
}
