/*
 * Wraps a native engine behind a Java object that keeps the handle returned at construction and
 * passes it to each native call. Callers build the engine with a connection-state listener,
 * connect, and then create Jingle sessions either directly or through a completion listener.
 * Dispose releases the native instance. Logging is hooked up separately through a static Logger
 * callback.
 */
package de.brileno.smarthome.ice;

/** 
 * Native method access.
 */
public class AppRvEngine 
{
	static public interface Logger
	{
		void log(int verbosity, String tag, String message);
	}

	static private native void nativeInitLogging(Logger logger);

	/**
	 * Static, so logging can be set up before any engine instance exists.
	 */
	static public void initLogging(Logger logger)
	{
		nativeInitLogging(logger);
	}

	private native long createNativeInstance(ConnectionStateListener connectionStateListener);

	private native void disposeNativeInstance(long nativeHandle);
	private native void nativeConnect(long nativeHandle);
	private native void nativeDisconnect(long nativeHandle);
	private native JingleSession nativeCreateJingeSession(long nativeHandle, long presenceId, JingleSessionListener jingleSessionListener, byte[] sessionData);
	private native void nativeCreateJingeSessionAsync(long nativeHandle, long presenceId, JingleSessionListener jingleSessionListener, byte[] sessionData, CreateJingleSessionListener createJingleSessionListener);

	/**
	 * Set once in the constructor and passed unchanged to every native method of this class.
	 */
	private final long mNativeHandle;

	/** Creates the native engine instance. */
	public AppRvEngine(ConnectionStateListener connectionStateListener)
	{
		mNativeHandle = createNativeInstance(connectionStateListener);
	}

	public void dispose()
	{
		disposeNativeInstance(mNativeHandle);
	}

	public void connect()
	{
		nativeConnect(mNativeHandle);
	}

	public void disconnect()
	{
		nativeDisconnect(mNativeHandle);
	}

	/**
	 * Blocks until native code returns the session, while the asynchronous variant reports it
	 * later.
	 */
	public JingleSession createJingeSession(long presenceId, JingleSessionListener jingleSessionListener, byte[] sessionData)
	{
		return nativeCreateJingeSession(mNativeHandle, presenceId, jingleSessionListener, sessionData);
	}

	/**
	 * Returns at once, and the outcome arrives on createJingleSessionListener as the new session
	 * or a failure notice.
	 */
	public void createJingeSessionAsync(long presenceId, JingleSessionListener jingleSessionListener, byte[] sessionData, CreateJingleSessionListener createJingleSessionListener)
	{
		nativeCreateJingeSessionAsync(mNativeHandle, presenceId, jingleSessionListener, sessionData, createJingleSessionListener);
	}
}
