package app.version;

import kotlin.KotlinVersion;

public final class VersionNameProvider {

  /** Returns the Kotlin runtime version, or null when Kotlin is not available. */
  public static String getVersionName() {
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
