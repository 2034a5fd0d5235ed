/*
 * A single check that decides whether reading may go ahead for a given number of available bytes.
 */
package app.connection;

public interface ReadGate {

  boolean canRead(int bytesAvailable);
}
