/*
 * Converts between density-independent pixels and physical pixels using the system display
 * density.
 */
package app.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class MathUtils
{
	public static int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    // Adding 0.5 before truncating rounds positive results to the nearest integer. For
	    // example, 10 dp at density 1.5 gives 15.5, which becomes 15.
	    return (int)((dp * displayMetrics.density) + 0.5f);
	}
	
	public static int pxToDp(int px) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    return (int)((px / displayMetrics.density) + 0.5f);
	}
}
