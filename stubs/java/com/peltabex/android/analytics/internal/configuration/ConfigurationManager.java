// Stand-in for the peltabex SDK's analytics configuration (the project only names the type).
package com.peltabex.android.analytics.internal.configuration;

public class ConfigurationManager {
}
