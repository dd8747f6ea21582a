// Stand-in for the Mule 3 runtime API: the objects of an application, by key.
package org.mule.api.registry;

import java.util.Map;

public interface Registry {

  /** The objects of the type, by key. */
  <T> Map<String, T> lookupByType(Class<T> type);
}
