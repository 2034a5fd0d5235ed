/*
 * A single method that returns the assembled user agent text.
 */
package app.version;

/**
 * Gives the user agent string built from the library versions in a container.
 */
public interface UserAgent {
  String getUserAgent();
}
