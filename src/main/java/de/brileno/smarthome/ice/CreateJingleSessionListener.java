/*
 * Receives the outcome of createJingeSessionAsync: the new session or a failure.
 */
package de.brileno.smarthome.ice;

public interface CreateJingleSessionListener
{
	void onJingleSessionCreated(JingleSession jingleSession);
	void onCreateJingleSessionFailed();
}
