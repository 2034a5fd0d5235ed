/*
 * Process-wide singleton holding a mutable set of library versions; readers take a snapshot of it
 * under the set's own lock.
 */
package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The library versions known to the process outside any component container; UserAgentInfo adds
 * them after the container's own.
 */
public final class PlatformInfo {

  public static final PlatformInfo CURRENT = new PlatformInfo();

  /**
   * Writers must lock this same set, as getExtraVersions does, or a copy could see it halfway
   * through a change.
   */
  public final Set<LibraryVersion> extraVersions = new HashSet<>();

  public static PlatformInfo current() {
    return CURRENT;
  }

  /** A copy, so later changes do not show in a set already handed out. */
  public Set<LibraryVersion> getExtraVersions() {
    synchronized (extraVersions) {
      return Collections.unmodifiableSet(new HashSet<>(extraVersions));
    }
  }
}
