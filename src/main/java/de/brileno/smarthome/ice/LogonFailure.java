/*
 * Reasons passed to onLogonFailed when logon does not complete.
 */
package de.brileno.smarthome.ice;

public enum LogonFailure {
	CommunicationFailure,
	IncompatibleFeatures,
}
