// Stand-in for the peltabex SDK's context: the SDK logger, and the extensions the app registers in
// its manifest as <meta-data android:name="<extension name>" android:value="<extension class>"/>.
// An extension class has a public constructor taking this context; each context makes it once.
package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.peltabex.android.logger.PeltabexLogger;

import java.util.HashMap;
import java.util.Map;

public class PeltabexContext extends ContextWrapper {
    private static final PeltabexLogger logger = new PeltabexLogger();
    private final Map<String, Object> extensions = new HashMap<>();

    PeltabexContext(Context context) {
        super(context);
    }

    public PeltabexLogger getLogger() {
        return logger;
    }

    public synchronized Object getPeltabexExtension(String name) {
        if (extensions.containsKey(name)) return extensions.get(name);
        Object extension = null;
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            String className = metaData != null ? metaData.getString(name) : null;
            if (className != null) extension = Class.forName(className).getConstructor(PeltabexContext.class).newInstance(this);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            logger.e("Peltabex", "cannot load extension " + name + ": " + e);
        }
        extensions.put(name, extension);
        return extension;
    }
}
