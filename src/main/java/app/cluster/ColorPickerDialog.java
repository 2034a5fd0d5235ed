/*
 * Color selection dialog that forwards each chosen color to a listener taken from the hosting
 * activity. The activity must implement DataProvider, and the object its getData returns must be a
 * ColorChangeListener, or the cast in onAttach fails.
 */
package app.cluster;

import android.app.Activity;
import android.os.Bundle;

import de.brileno.colorselector.ColorSelectorDialog;

public class ColorPickerDialog extends ColorSelectorDialog {

	public ColorChangeListener listener;

	/**
	 * The initial color is stored in the fragment arguments, so it is still there when the
	 * fragment is recreated.
	 */
	public static ColorPickerDialog newInstance(int color) {
		final Bundle args = ColorSelectorDialog.createArgs(color);

		final ColorPickerDialog me = new ColorPickerDialog();
		me.setArguments(args);

		return me;
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof DataProvider)) {
			throw new UnsupportedOperationException("Activity must implement interface CCDialogDataProvider");
		}

		listener = (ColorChangeListener) ((DataProvider)activity).getData();
	}

	@Override public void onColorChosen(float x, float y, float level) {
		listener.onColorChanged(x, y, level);
	}

	public interface ColorChangeListener {
		void onColorChanged(float x, float y, float level);
	}
}
