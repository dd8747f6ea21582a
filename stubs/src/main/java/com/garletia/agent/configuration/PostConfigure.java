// Stand-in for the monitoring agent framework: marks the method the agent calls once a component is configured.
package com.garletia.agent.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostConfigure {
}
