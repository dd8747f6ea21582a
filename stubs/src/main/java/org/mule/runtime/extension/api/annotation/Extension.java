// Stand-in for the Mule 4 extension API (the host's SDK): the extension annotation its loader reads.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {

  String name();
}
