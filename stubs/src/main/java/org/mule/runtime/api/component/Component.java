// Stand-in for the Mule 4 runtime API: a component of an application.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface Component {

  ComponentLocation getLocation();
}
