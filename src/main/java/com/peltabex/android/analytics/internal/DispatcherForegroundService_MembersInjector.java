/*
 * Dagger members injector that fills the two dependency fields of DispatcherForegroundService. The
 * constructor or create captures the providers. On each injectMembers call, it asks the
 * configuration-manager provider and then the dispatcher provider for a value. It passes them to
 * the static helpers, which assign the fields directly, so those fields must be visible within
 * this package.
 */
package com.peltabex.android.analytics.internal;

import com.peltabex.android.analytics.internal.configuration.ConfigurationManager;
import com.peltabex.android.analytics.internal.dispatcher.Dispatcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DispatcherForegroundService_MembersInjector implements MembersInjector<DispatcherForegroundService> {
  private final Provider<ConfigurationManager> mConfigurationManagerProvider;
  private final Provider<Dispatcher> mDispatcherProvider;

  public DispatcherForegroundService_MembersInjector(Provider<ConfigurationManager> mConfigurationManagerProvider, Provider<Dispatcher> mDispatcherProvider) {
    this.mConfigurationManagerProvider = mConfigurationManagerProvider;
    this.mDispatcherProvider = mDispatcherProvider;
  }

  public static MembersInjector<DispatcherForegroundService> create(Provider<ConfigurationManager> mConfigurationManagerProvider, Provider<Dispatcher> mDispatcherProvider) {  
    return new DispatcherForegroundService_MembersInjector(mConfigurationManagerProvider, mDispatcherProvider);
  }

  @Override
  public void injectMembers(DispatcherForegroundService instance) {  
    // Whether get returns a new or a shared instance depends on the provider's binding.
    injectMConfigurationManager(instance, mConfigurationManagerProvider.get());
    injectMDispatcher(instance, mDispatcherProvider.get());
  }

  /**
   * Assigns the given value without touching any provider, so it can be called alone with any
   * value.
   */
  public static void injectMConfigurationManager(DispatcherForegroundService instance, ConfigurationManager mConfigurationManager) {
    instance.mConfigurationManager = mConfigurationManager;
  }

  public static void injectMDispatcher(DispatcherForegroundService instance, Dispatcher mDispatcher) {
    instance.mDispatcher = mDispatcher;
  }

}
