/*
 * Renders the drawable's number as hundredths with one decimal and a dot separator, so 2150 is
 * drawn as "21.5".
 */
package app.cluster;

import app.drawable.CircleTextDrawable;

import java.util.Locale;

public class TemperatureFormatter extends CircleTextDrawable {
	public TemperatureFormatter(int width, int innerColor, int outerColor) {
		super(width, innerColor, outerColor);
	}

	@Override
	public String formatText(int value) {
		return String.format(Locale.ENGLISH,"%.1f", ((float)value / 100f));
	}
}
