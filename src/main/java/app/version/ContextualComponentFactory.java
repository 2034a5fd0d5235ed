package app.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * A ComponentFactory implementation which extracts a Version string using the supplied
 * VersionComponents.VersionExtractor for a specific Context.
 */
public final class ContextualComponentFactory implements ComponentFactory {

  public final String libraryName;
  public final VersionComponents.VersionExtractor extractor;

  public ContextualComponentFactory(
      String libraryName, VersionComponents.VersionExtractor extractor) {
    this.libraryName = libraryName;
    this.extractor = extractor;
  }

  /**
   * Constructs an {@link ComponentFactory} which can be used to generate a Version component
   * based on the result of invoking {@code extractor}.
   */
  public static ComponentFactory create(
      String libraryName, VersionComponents.VersionExtractor extractor) {
    return new ContextualComponentFactory(libraryName, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    // The version is extracted each time the container creates this component, from the
    // container's Context. An extractor returning null makes LibraryVersion.create throw
    // NullPointerException.
    return VersionComponents.resolveVersion(
        libraryName, extractor, container);
  }
}
