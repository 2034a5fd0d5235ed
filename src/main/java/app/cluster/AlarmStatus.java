/*
 * An immutable triple of Android resource ids; these are ids to resolve, not the text or image
 * itself.
 */
package app.cluster;

/**
 * How an alarm panel state is shown: icon, headline and description resources.
 */
public class AlarmStatus {
	public final int icon;
	public final int headline;
	public final int description;

	public AlarmStatus(int icon, int headline, int description) {
		this.icon = icon;
		this.headline = headline;
		this.description = description;
	}
}
