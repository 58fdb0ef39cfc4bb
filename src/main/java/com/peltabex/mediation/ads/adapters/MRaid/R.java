package com.peltabex.mediation.ads.adapters.MRaid;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int fab_margin = 2131165327;
    }

    public static final class drawable {
        private drawable() {}

        public static final int close_button_normal = 2131230864;
        public static final int close_button_pressed = 2131230865;
        public static final int close_button_red = 2131230866;
        public static final int ic_arrow_back_white_24dp = 2131230932;
        public static final int ic_arrow_forward_white_24dp = 2131230933;
        public static final int ic_close_white_24dp = 2131230934;
        public static final int ic_open_in_browser_white_24dp = 2131230952;
        public static final int ic_refresh_white_24dp = 2131230957;
        public static final int ic_share_white_24dp = 2131230959;
    }

    public static final class id {
        private id() {}

        public static final int back_button = 2131296311;
        public static final int forward_button = 2131296530;
        public static final int refressh_button = 2131296683;
        public static final int webview = 2131296841;
        public static final int webview_controls = 2131296842;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_in_app_browser = 2131492896;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689536;
        public static final int title_activity_in_app_browser = 2131689936;
    }

    public static final class style {
        private style() {}

        public static final int InAppBrowserTheme = 2131755372;
    }
}
