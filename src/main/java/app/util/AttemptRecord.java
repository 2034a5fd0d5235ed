/*
 * Mutable pair of a millisecond timestamp and an attempt count.
 */
package app.util;

public class AttemptRecord
{
	public long timeMillis = 0;
	public int attempts = 0;
	
	public AttemptRecord(long timeMillis, int attempts)
	{
		this.timeMillis = timeMillis;
		this.attempts = attempts;
		
	}
}
