// Stand-in for the Mule 4 runtime API: the objects of an application.
package org.mule.runtime.api.artifact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {

  private final List<Object> objects = new CopyOnWriteArrayList<>();

  /** What the runtime does as it builds the application. */
  public void registerObject(Object object) {
    objects.add(object);
  }

  public <T> Optional<T> lookupByType(Class<T> type) {
    return objects.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  public <T> Collection<T> lookupAllByType(Class<T> type) {
    List<T> result = new ArrayList<>();
    objects.stream().filter(type::isInstance).map(type::cast).forEach(result::add);
    return result;
  }
}
