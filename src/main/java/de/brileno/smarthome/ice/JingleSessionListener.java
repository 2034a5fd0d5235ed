/*
 * Notified when a session is closed and when it is destroyed.
 */
package de.brileno.smarthome.ice;

public interface JingleSessionListener
{
	void onSessionClosed(JingleSession session);
	void onSessionDestroyed(JingleSession session);
}
