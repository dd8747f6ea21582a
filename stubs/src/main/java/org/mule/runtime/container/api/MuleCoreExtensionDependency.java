// Stand-in for the Mule 4 runtime API: marks the setter through which the runtime hands a core extension another one.
package org.mule.runtime.container.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MuleCoreExtensionDependency {
}
