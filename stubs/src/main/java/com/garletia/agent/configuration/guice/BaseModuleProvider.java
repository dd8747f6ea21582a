// Stand-in for the monitoring agent framework: the Guice module of a plug-in. The agent installs it, binds the plug-in's internal
// message handlers as one list, and binds its own application properties service.
package com.garletia.agent.configuration.guice;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.agent.services.application.properties.ConfiguredApplicationPropertiesService;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModuleProvider extends AbstractModule {

  private final List<Provider<? extends InternalMessageHandler<?>>> handlers = new ArrayList<>();

  protected abstract void configureModule(Binder binder);

  @Override
  protected void configure() {
    configureModule(binder());
    bind(AgentApplicationPropertiesService.class).to(ConfiguredApplicationPropertiesService.class);
    bind(new TypeLiteral<List<InternalMessageHandler<?>>>() {
    }).toProvider(() -> {
      List<InternalMessageHandler<?>> list = new ArrayList<>();
      handlers.forEach(handler -> list.add(handler.get()));
      return list;
    });
  }

  protected <M, H extends InternalMessageHandler<M>> void bindInternalHandler(Binder binder, Class<H> handler,
                                                                                TypeLiteral<InternalMessageHandler<M>> type) {
    binder.bind(type).to(handler);
    handlers.add(binder.getProvider(handler));
  }

  protected <S> void bindConcreteService(Binder binder, Class<S> service) {
    binder.bind(service);
  }
}
