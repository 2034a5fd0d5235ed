/*
 * Immutable settings holding a duration in milliseconds, a retry count and an enabled flag.
 */
package app.util;

public class Clock
{
	
	public final long durationMillis;
	public final int retries;
	public final boolean enabled;
	
	public Clock(long duration, int retries, boolean enabled)
	{
		this.durationMillis = duration;
		this.retries = retries;
		this.enabled = enabled;
	}

}
