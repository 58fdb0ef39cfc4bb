// Stand-in for the peltabex SDK's entry point (analytics/push/ads SDK, not to be had).
package com.peltabex.android;

import android.content.Context;

public class Peltabex {
    public static PeltabexContext createContext(Context context) {
        return new PeltabexContext(context.getApplicationContext());
    }
}
