// Stand-in for the Mule 3 runtime API: an application's registry, where objects are registered by key.
package org.mule.api.registry;

public interface MuleRegistry extends Registry {

  void registerObject(String key, Object value) throws RegistrationException;
}
