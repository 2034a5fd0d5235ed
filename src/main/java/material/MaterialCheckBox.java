package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;

import o0.c_2;

import app.resources.b_2;
import app.resources.j_2;
import app.resources.k_2;

public class MaterialCheckBox extends g_2 {

  public static final int DEF_STYLE_RES = j_2.l;

  /**
   * Row order matters: row i pairs with colors[i] in getMaterialThemeColorsTintList. A negated
   * attribute id matches when that state is absent.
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
    this(context, attrs, b_2.e);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(
        w4.a_2.c(context, attrs, defStyleAttr, DEF_STYLE_RES),
        attrs,
        defStyleAttr);

    Context ctx = getContext();

    TypedArray a = m4.j_2.h(ctx, attrs,
        k_2.k2, defStyleAttr, DEF_STYLE_RES);

    int indexValue = k_2.l2;

    // The tint from attribute k_2.l2 is applied only when the style or XML sets it.
    if (a.hasValue(indexValue)) {
      ColorStateList csl = p4.c_2.a(ctx, a, indexValue);

      c_2.c(this, csl);
    }

    indexValue = k_2.m2;

    useMaterialThemeColors = a.getBoolean(indexValue, false);

    // Recycle only after the last read; the TypedArray must not be used afterwards.
    a.recycle();
  }

  /**
   * Built once and cached in materialTintList, so later calls return the same list even if the
   * theme colors change.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialTintList == null) {
      int[][] states = STATE_LIST;

      int[] colors = new int[states.length];

      int surface = g4.a_2.c(this, b_2.h);
      int accent = g4.a_2.c(this, b_2.m);
      int onSurface = g4.a_2.c(this, b_2.j);

      // The fractions follow STATE_LIST rows: 1.0 enabled+checked, 0.54 enabled+unchecked, 0.38
      // for both disabled rows.
      colors[0] = g4.a_2.f(accent, surface, 1.0f);
      colors[1] = g4.a_2.f(accent, onSurface, 0.54f);
      colors[2] = g4.a_2.f(accent, onSurface, 0.38f);
      colors[3] = g4.a_2.f(accent, onSurface, 0.38f);

      materialTintList = new ColorStateList(states, colors);
    }

    return materialTintList;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The constructor only records the flag; the tint is applied here, and only while c_2.b(this)
    // returns null.
    if (useMaterialThemeColors && c_2.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean value) {
    useMaterialThemeColors = value;

    // False hands null to c_2.c instead of a list.
    ColorStateList csl = value ? getMaterialThemeColorsTintList() : null;

    c_2.c(this, csl);
  }
}
