/*
 * Lets the user pick a color: hue and saturation on an HSColorSelector and brightness (value) on a
 * SeekBar, with a rounded swatch previewing the combination. onCreate loads the starting HSV from
 * saved state, or else from arguments built by createArgs. onCreateDialog builds the AlertDialog
 * but defers bindViews until the dialog is shown. Both listeners write into the shared h, s, v
 * fields and recolor the preview. OK passes h, s, v to onColorChosen, which does nothing here
 * unless a subclass overrides it.
 */
package de.brileno.colorselector;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.drawable.ColorBarDrawable;
import app.ui.drawable.ColorCircleDrawable;
import app.ui.drawable.ColorUtils;

public class ColorSelectorDialog extends DialogFragment {

    public ColorCircleDrawable hueThumb;
    public ColorBarDrawable valueDrawable;
    public GradientDrawable previewDrawable;
    public ColorCircleDrawable valueThumb;

    public HSColorSelector selector;
    public SeekBar seekBar;

    /**
     * Hue in degrees (the selector reports 0 up to just below 360); s and v run from 0 to 1.
     */
    public float h;
    public float s;
    public float v;

    /**
     * Uses the "hsv" key, the same one onCreate reads and onSaveInstanceState writes.
     */
    public static Bundle createArgs(int color) {
        Bundle b = new Bundle();
        b.putFloatArray("hsv", ColorUtils.rgbToHsv(color));
        return b;
    }

    /**
     * Needs the shown dialog's views and relies on onCreate having already set h, s and v.
     */
    public final void bindViews(ViewGroup root) {
        Context c = root.getContext();

        final int thumbRadius =
                c.getResources().getDimensionPixelSize(R.dimen.colorsel_thumb_radius);
        final int valueDrawableHeight =
                c.getResources().getDimensionPixelSize(R.dimen.colorsel_v_seekbar_drawable_height);

        hueThumb = new ColorCircleDrawable(thumbRadius);

        selector = (HSColorSelector) root.findViewById(R.id.colorselector);
        selector.setThumbDrawable(hueThumb);

        valueThumb = new ColorCircleDrawable(thumbRadius);
        valueThumb.setHsv(h, s, v);

        seekBar = (SeekBar) root.findViewById(R.id.v_selector);
        // The bar is inverted: progress 0 is full brightness and 100 is black, in steps of 0.01.
        seekBar.setMax(100);

        valueDrawable = new ColorBarDrawable(valueDrawableHeight);
        seekBar.setProgressDrawable(valueDrawable);
        seekBar.setThumb(valueThumb);

        View preview = root.findViewById(R.id.selectedColor);
        previewDrawable = new GradientDrawable();
        previewDrawable.setCornerRadius(30);
        previewDrawable.setStroke(3, Color.GRAY);
        preview.setBackgroundDrawable(previewDrawable);

        selector.setChangeListener(new HSColorSelector.OnColorChangeListener() {
            // Captures the drawables assigned just above, so this listener must be installed after
            // they are created.
            private final ColorCircleDrawable hueThumb = ColorSelectorDialog.this.hueThumb;
            private final ColorBarDrawable valueDrawable = ColorSelectorDialog.this.valueDrawable;

            @Override
            public void onColorChanged(float hue, float saturation) {
                ColorSelectorDialog.this.h = hue;
                ColorSelectorDialog.this.s = saturation;

                hueThumb.setHsv(hue, saturation, 1f); // always draw thumb with full brightness
                valueDrawable.setHueSaturation(hue, saturation);

                // v is not changed here, so the preview pairs the new hue and saturation with the
                // bar's current brightness.
                int v_combi = ColorUtils.hsvToColorWithValue(h, s, v);
                ColorSelectorDialog.this.previewDrawable.setColor(v_combi);
            }
        });

        seekBar.setThumb(valueThumb);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private final ColorCircleDrawable valueThumb = ColorSelectorDialog.this.valueThumb;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // ignored;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignored;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 25 gives value 0.75, and progress 100 gives 0.
                final float value = 1.0f - (progress / 100.0f);

                ColorSelectorDialog.this.v = value;

                this.valueThumb.setHsv(h, s, value);

                int v_combi = ColorUtils.hsvToColorWithValue(h, s, v);
                ColorSelectorDialog.this.previewDrawable.setColor(v_combi);
            }
        });

        // selector.setHueSaturation neither notifies the listener nor redraws dependents, so the
        // thumb, value bar and preview are seeded by hand.
        hueThumb.setHsv(h, s, 1f);
        selector.setHueSaturation(h, s);

        valueDrawable.setHueSaturation(h, s);

        // Inverse of the listener mapping: v 0.754 gives progress 25. If that changes the
        // progress, the listener fires and v becomes 0.75, rounded to hundredths.
        seekBar.setProgress(Math.round(100.0f - v * 100.0f));

        int v_combi = ColorUtils.hsvToColorWithValue(h, s, v);
        previewDrawable.setColor(v_combi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments; with neither, h, s and v stay 0, which is black.
        float[] hsv = null;
        if (savedInstanceState != null) {
            hsv = savedInstanceState.getFloatArray("hsv");
        }
        if (hsv == null) {
            Bundle args = getArguments();
            if (args != null) {
                hsv = args.getFloatArray("hsv");
            }
        }
        if (hsv != null) {
            h = hsv[0];
            s = hsv[1];
            v = hsv[2];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putFloatArray("hsv", new float[]{h, s, v});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder d = new AlertDialog.Builder(requireContext());
        // The layout is only inflated when the dialog is created, so its views can't be looked up
        // here.
        d.setView(R.layout.color_selector);

        d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onColorChosen(h, s, v);

                ColorSelectorDialog.this.dismiss();
            }
        });

        final AlertDialog dialog = d.create();
        // Binding waits for onShow because the dialog's findViewById finds the layout's views only
        // once its content is installed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                ViewGroup root = (ViewGroup) dialog.findViewById(R.id.colorselector_root);

                bindViews(root);
            }
        });

        return dialog;
    }

    /**
     * Receives the final h, s, v when OK is pressed; empty here, so subclasses override it.
     */
    public void onColorChosen(float h, float s, float v) {

    }
}
