// Stand-in for the Mule 3 runtime API: an application's (or domain's) context, with its registry, its flows' statistics and
// its notification listeners.
package org.mule.api;

import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.management.stats.AllStatistics;
import org.mule.api.registry.MuleRegistry;
import org.mule.registry.MuleRegistryHelper;

/**
 * A concrete class built from an execution class loader in this stub, whereas in Mule 3
 * MuleContext is an interface that the runtime implements.
 */
public class MuleContext {

  private final ClassLoader executionClassLoader;
  private final MuleRegistryHelper registry = new MuleRegistryHelper();
  private final AllStatistics statistics = new AllStatistics();
  private final ServerNotificationManager notificationManager = new ServerNotificationManager();

  public MuleContext(ClassLoader executionClassLoader) {
    this.executionClassLoader = executionClassLoader;
  }

  public ClassLoader getExecutionClassLoader() {
    return executionClassLoader;
  }

  public MuleRegistry getRegistry() {
    return registry;
  }

  public AllStatistics getStatistics() {
    return statistics;
  }

  public ServerNotificationManager getNotificationManager() {
    return notificationManager;
  }

  public void registerListener(ServerNotificationListener<?> listener) throws NotificationException {
    notificationManager.addListener(listener);
  }

  public void unregisterListener(ServerNotificationListener<?> listener) {
    notificationManager.removeListener(listener);
  }

  /** What the runtime does when something happens in the application. */
  public void fireNotification(ServerNotification notification) {
    notificationManager.fireNotification(notification);
  }
}
