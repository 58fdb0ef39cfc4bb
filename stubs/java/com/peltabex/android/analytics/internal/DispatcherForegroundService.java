// Stand-in for the peltabex SDK's analytics dispatch service: holds what its injector sets.
package com.peltabex.android.analytics.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltabex.android.analytics.internal.configuration.ConfigurationManager;
import com.peltabex.android.analytics.internal.dispatcher.Dispatcher;

import javax.inject.Inject;

public class DispatcherForegroundService extends Service {
    @Inject
    ConfigurationManager mConfigurationManager;
    @Inject
    Dispatcher mDispatcher;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
