package app.version;

import com.google.auto.value.AutoValue;

/**
 * Tuples of library name and version which can be stored in a component container to
 * represent the library name and implementation version of a library.
 */
@AutoValue
public abstract class LibraryVersion {

  public abstract String getVersion();

  public abstract String getLibraryName();

  /**
   * Rejects a null name or version with NullPointerException. Instances compare by value.
   */
  public static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionValue(libraryName, version);
  }
}
