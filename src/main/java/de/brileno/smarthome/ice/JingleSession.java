/*
 * Wraps a native session handle. createTunnel opens a named DataStream whose events go to the
 * given listener, and close and dispose forward the handle.
 */
package de.brileno.smarthome.ice;

public class JingleSession
{
	private native void nativeDispose(long nativeHandle);
	private native void nativeClose(long nativeHandle);
	private native DataStream nativeCreateTunnel(long nativeHandle, String name, DataStreamListener dataStreamListener);
	
	private long mNativeHandle = 0;

	public DataStream createTunnel(String name, DataStreamListener dataStreamListener)
	{
		return nativeCreateTunnel(mNativeHandle, name, dataStreamListener);
	}
	
	public void close() 
	{
		nativeClose(mNativeHandle);
	}

	public void dispose()
	{
		nativeDispose(mNativeHandle);
		// Resetting to zero after release leaves later calls passing zero instead of a released
		// handle.
		mNativeHandle = 0;
	}

	// Empty callback.
	@SuppressWarnings("unused")
	public void onSessionDestroyed()
	{
	}
}
