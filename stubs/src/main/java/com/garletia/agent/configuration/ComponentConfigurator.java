// Stand-in for the monitoring agent framework: what the agent does with a component once it is created: sets each @Configurable
// field from the agent's configuration or, when that has no value for it, from the annotation's
// default, then calls the component's @PostConfigure methods.
package com.garletia.agent.configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ComponentConfigurator {

  public static void configure(Object component, Map<String, Object> configuration) throws ReflectiveOperationException {
    for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        Configurable configurable = field.getAnnotation(Configurable.class);
        if (configurable != null) {
          field.setAccessible(true);
          field.set(component, valueOf(component, field, configurable, configuration));
        }
      }
    }
    for (Method method : component.getClass().getMethods()) {
      if (method.isAnnotationPresent(PostConfigure.class)) {
        method.invoke(component);
      }
    }
  }

  private static Object valueOf(Object component, Field field, Configurable configurable, Map<String, Object> configuration)
      throws ReflectiveOperationException {
    if (configuration.containsKey(field.getName())) {
      return configuration.get(field.getName());
    }
    if (!configurable.method().isEmpty()) {
      return component.getClass().getMethod(configurable.method()).invoke(component);
    }
    if (field.getType() == boolean.class) {
      return Boolean.parseBoolean(configurable.value());
    }
    return configurable.value().isEmpty() ? null : configurable.value();
  }
}
