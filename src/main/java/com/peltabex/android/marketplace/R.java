package com.peltabex.android.marketplace;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int configurator_config = 2131623937;
        public static final int dispatcher_config = 2131623939;

        private raw() {
        }
    }

    public static final class string {
        public static final int peltabex_sdk_build = 2131689948;
        public static final int peltabex_sdk_version = 2131689949;

        private string() {
        }
    }
}
