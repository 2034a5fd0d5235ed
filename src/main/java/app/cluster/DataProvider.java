/*
 * Lets a host hand an arbitrary object to components attached to it, as ColorPickerDialog does
 * with its activity.
 */
package app.cluster;

public interface DataProvider {

	Object getData();
}
