/*
 * Static logging helpers that prefix each tag with "TransportRuntime." and pass messages to
 * android.util.Log at debug, info, warning or error level.
 */
package app.transport2;

import android.util.Log;

public final class TransportLog
{
	/**
	 * The message is a String.format pattern, so a literal percent sign must be written as %%.
	 */
	public static void logDebug(String tag, String message, Object arg1)
	{
		Log.d(tag(tag), String.format(message, arg1));
	}

	public static void logDebugArgs(String tag, String message, Object... args)
	{
		Log.d(tag(tag), String.format(message, args));
	}

	public static void logError(String tag, String message, Throwable cause)
	{
		Log.e(tag(tag), message, cause);
	}

	public static String tag(String tag)
	{
		return "TransportRuntime." + tag;
	}

	public static void logInfo(String tag, String message)
	{
		Log.i(tag(tag), message);
	}

	public static void logWarning(String tag, String message, Object arg1)
	{
		Log.w(tag(tag), String.format(message, arg1));
	}
}
