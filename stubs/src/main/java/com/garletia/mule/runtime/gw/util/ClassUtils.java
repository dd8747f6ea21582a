// Stand-in for the API gateway runtime (Mule 4): class loader helpers.
package com.garletia.mule.runtime.gw.util;

public class ClassUtils {

  /** Runs the task with the class loader as the thread's context class loader. */
  public static void withContextClassLoader(ClassLoader classLoader, Runnable task) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      task.run();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
