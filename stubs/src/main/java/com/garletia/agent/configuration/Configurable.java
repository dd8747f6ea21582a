// Stand-in for the monitoring agent framework: marks a field the agent's configurator sets.
package com.garletia.agent.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Configurable {

  /** Default value of the field. */
  String value() default "";

  /** Name of a method giving the default value. */
  String method() default "";

  Type type() default Type.DYNAMIC;

  ConfigurationLevel level() default ConfigurationLevel.GLOBAL;
}
