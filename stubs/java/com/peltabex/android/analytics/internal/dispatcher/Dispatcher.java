// Stand-in for the peltabex SDK's analytics event dispatcher (the project only names the type).
package com.peltabex.android.analytics.internal.dispatcher;

public class Dispatcher {
}
