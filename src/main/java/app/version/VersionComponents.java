package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Component descriptor utilities for adding {@see LibraryVersion} components to a component
 * container.
 */
public class VersionComponents {

  /**
   * Callback interface used to extract a particular library version from a context.
   */
  public interface VersionExtractor<T> {
    String extract(T context);
  }

  /**
   * Returns an {@link Component} for a specific library version.
   */
  public static Component<?> createVersion(final String libraryName, final String version) {
    // The value is built immediately, so the name and version must already be non-null here.
    return Component.of(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Returns an {@link Component} which can be used to supply a library version with
   * information from a context.
   *
   * @param libraryName name of library.
   * @param extractor extracts a library version string from a context.
   */
  public static Component<?> createContextualVersion(
      final String libraryName, VersionExtractor<Context> extractor) {
    // Contributes into the LibraryVersion set that UserAgentInfo reads, alongside fixed versions.
    // The container must supply a Context.
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(ContextualComponentFactory.create(libraryName, extractor))
        .build();
  }

  /**
   * The extractor is raw-typed. It must accept a Context, because that is what this passes it.
   */
  public static LibraryVersion resolveVersion(
      String libraryName, VersionExtractor extractor, ComponentContainer container) {

    return LibraryVersion.create(libraryName, extractor.extract(container.get(Context.class)));
  }
}
