// Stand-in for the Mule 4 extension API (the host's SDK): the media type of an operation's output.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MediaType {

  String ANY = "*/*";

  String value();
}
