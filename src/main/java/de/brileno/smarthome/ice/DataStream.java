/*
 * Wraps a native stream handle: write, read, close and getError forward it to native methods, and
 * dispose releases it.
 */
package de.brileno.smarthome.ice;

public class DataStream
{
	public native void nativeDispose(long nativeHandle);
	public native void nativeClose(long nativeHandle);
	public native int nativeWrite(long nativeHandle, byte[] data);
	public native int nativeRead(long nativeHandle, byte[] data);
	public native int nativeGetError(long nativeHandle);

	/**
	 * Zero here means no native stream is held, and dispose restores zero after releasing it.
	 */
	private long mNativeHandle = 0;
	
	public int write(byte[] data)
	{
		return nativeWrite(mNativeHandle, data);
	}
	
	public int read(byte[] data)
	{
		return nativeRead(mNativeHandle, data);
	}

	public void close()
	{
		nativeClose(mNativeHandle);
	}

	public int getError()
	{
		return nativeGetError(mNativeHandle);
	}

	public void dispose()
	{
		nativeDispose(mNativeHandle);
		mNativeHandle = 0;
	}
}
