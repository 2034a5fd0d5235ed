/*
 * Callbacks reporting connection, disconnection and logon outcomes, including error codes or
 * failure reasons.
 */
package de.brileno.smarthome.ice;

public interface ConnectionStateListener
{
	void onConnected();
	void onConnectFailed(int error);
	void onDisconnected();
	void onLogonFailed(LogonFailure failure);
	void onLogonCompleted();
}
