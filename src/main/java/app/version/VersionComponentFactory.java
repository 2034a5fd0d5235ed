/*
 * One shared stateless factory: when the component container calls create, it builds a
 * UserAgentInfo from the container's LibraryVersion set and the current platform info.
 */
package app.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Factory that creates UserAgent instances. */
public final class VersionComponentFactory implements ComponentFactory {
  public static final VersionComponentFactory INSTANCE = new VersionComponentFactory();

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return UserAgentInfo.create(container);
  }
}
