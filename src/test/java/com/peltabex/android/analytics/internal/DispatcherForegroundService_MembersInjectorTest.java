/*
 * Builds the members injector from two providers that always return the same instances. It checks
 * that injectMembers sets mConfigurationManager and mDispatcher of a DispatcherForegroundService
 * to exactly those objects.
 */
package com.peltabex.android.analytics.internal;

import static org.junit.Assert.assertSame;

import com.peltabex.android.analytics.internal.configuration.ConfigurationManager;
import com.peltabex.android.analytics.internal.dispatcher.Dispatcher;

import org.junit.Test;

public class DispatcherForegroundService_MembersInjectorTest {
    @Test
    public void setsBothFieldsFromTheirProviders() {
        ConfigurationManager configuration = new ConfigurationManager();
        Dispatcher dispatcher = new Dispatcher();
        DispatcherForegroundService service = new DispatcherForegroundService();
        // assertSame below compares identity, so any provider result that was rebuilt or copied on
        // the way would fail.
        DispatcherForegroundService_MembersInjector.create(() -> configuration, () -> dispatcher).injectMembers(service);
        assertSame(configuration, service.mConfigurationManager);
        assertSame(dispatcher, service.mDispatcher);
    }
}
