package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Encapsulates a sequence of user agent product fragments.
 *
 * <p>Provides functionality for automatically generating an appropriate user agent string based on
 * all LibraryVersion components available in a particular container.
 *
 * <p>All library version components are captured at the time the constructor is invoked.
 * Subsequent contributions to the container will have no impact on this string.
 */
public class UserAgentInfo implements UserAgent {

  public final String versions;
  public final PlatformInfo platformInfo;

  public UserAgentInfo(Set<LibraryVersion> versions, PlatformInfo platformInfo) {
    // The set is formatted once here, so later changes to it are not reflected in the user agent.
    this.versions = formatVersions(versions);
    this.platformInfo = platformInfo;
  }

  /** Returns a component that can be used to construct a user agent string. */
  public static Component<UserAgent> getComponent() {
    return Component.builder(UserAgent.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(VersionComponentFactory.getInstance())
        .build();
  }

  public static UserAgent create(ComponentContainer container) {
    return new UserAgentInfo(
        container.setOf(LibraryVersion.class), PlatformInfo.current());
  }

  /**
   * Joins entries as name/version separated by single spaces, in the set's iteration order. {a 1,
   * b 2} gives "a/1 b/2"; an empty set gives an empty string.
   */
  public static String formatVersions(Set<LibraryVersion> versions) {
    final StringBuilder versionBuilder = new StringBuilder();
    final Iterator<LibraryVersion> it = versions.iterator();
    while (it.hasNext()) {
      final LibraryVersion version = it.next();
      versionBuilder.append(version.getLibraryName());
      versionBuilder.append('/');
      versionBuilder.append(version.getVersion());
      if (it.hasNext()) {
        versionBuilder.append(' ');
      }
    }
    return versionBuilder.toString();
  }

  @Override public String getUserAgent() {
    // Without extra platform versions the separating space is left out, so no trailing space
    // appears.
    if (platformInfo.getExtraVersions().isEmpty()) {
      return versions;
    }

    return versions + " " + formatVersions(platformInfo.getExtraVersions());
  }

}
