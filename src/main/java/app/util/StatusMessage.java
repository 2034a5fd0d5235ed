/*
 * A user-facing message given either as a string resource id or as literal text. It is resolved
 * against a Context when shown.
 */
package app.util;

import android.content.Context;

public class StatusMessage {
	
	public boolean useResource = false;
	public int resId;
	public String text;
	public Object[] formatArgs;
	
	public StatusMessage(int resId) {
		useResource = true;
		this.resId = resId;
	}
	
	public StatusMessage(String text) {
		useResource = false;
		this.text = text;
	}
	
	public String resolve(Context context) {
		String text;
		if(useResource) {
			text = context.getString(resId);
		}else {
			text = this.text;
		}
		// formatArgs is set after construction. When it is set, the text is used as a format
		// string, so any '%' in the text must be escaped.
		if(formatArgs == null) return text;
		return String.format(text, formatArgs);
	}
}
