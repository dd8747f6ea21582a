/*
 * Static helpers shared by the notification listeners: they read a component's identifier through
 * its location, read the namespace or name part of that identifier, call no-argument getters by
 * reflection, and build an invocation id from an event id and a component location. Each helper
 * returns null or an empty string instead of failing when the component, its location or its
 * identifier is missing.
 */
package com.garletia.analytics.collector.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;

/**
 * Utils for notification listeners.
 */
abstract class AbstractListener {

  /**
   * Returns the namespace part of the component's identifier, or null when the component, its
   * location or its typed identifier is null.
   */
  static String getComponentName(Component component) {
    ComponentIdentifier componentIdentifier = getComponentIdentifier(component);
    if (componentIdentifier != null) {
      return componentIdentifier.getNamespace();
    }
    return null;
  }

  /**
   * Returns the name part of the same identifier, with the same null rules as getComponentName.
   */
  static String getComponentOperation(Component component) {
    ComponentIdentifier componentIdentifier = getComponentIdentifier(component);
    if (componentIdentifier != null) {
      return componentIdentifier.getName();
    }
    return null;
  }

  /**
   * Looks up a public no-argument method by name, including inherited ones, and casts its result
   * to returnType. A null result passes the cast as null. A missing method, an access failure, an
   * exception thrown inside the method or a wrong result type all propagate to the caller.
   */
  static <T> T invokeViaReflection(Object obj, String methodName, Class<T> returnType)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = obj.getClass().getMethod(methodName, (Class[]) null);
    Object result = m.invoke(obj, (Object[]) null);
    return returnType.cast(result);
  }

  static String getInvocationId(Event event, Component component) {
    // Trim event id to 38 characters to allow adding full component location.
    String id = event.getContext().getId();
    // Example: a 40-character id keeps its first 38 characters, and the component location string
    // is appended after them.
    if (id.length() > 38) {
      id = id.substring(0, 38);
    }
    return id + getComponentLocationStringOrEmpty(component);
  }

  private static ComponentIdentifier getComponentIdentifier(Component component) {
    if (component != null) {
      ComponentLocation componentLocation = component.getLocation();
      if (componentLocation != null) {
        TypedComponentIdentifier typedComponentIdentifier = componentLocation.getComponentIdentifier();
        if (typedComponentIdentifier != null) {
          return typedComponentIdentifier.getIdentifier();
        }
      }
    }
    return null;
  }

  private static String getComponentLocationStringOrEmpty(Component component) {
    if (component != null) {
      ComponentLocation componentLocation = component.getLocation();
      if (componentLocation != null) {
        return componentLocation.getLocation();
      }
    }
    // The empty string leaves the trimmed event id as the whole invocation id when there is no
    // location.
    return "";
  }
}
