package com.bradatec.driver;

public final class R {
    private R() {}
    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int splash = 2131165339;
        private drawable() {}
    }
    public static final class id {
        public static int btnAccept = 2131230789;
        public static int btnCardAccept = 2131230790;
        public static int btnCardDecline = 2131230791;
        public static int btnDecline = 2131230792;
        public static int tvCardDrop = 2131230917;
        public static int tvCardFare = 2131230918;
        public static int tvCardPickup = 2131230919;
        public static int tvCardTimer = 2131230920;
        public static int tvDrop = 2131230921;
        public static int tvFare = 2131230922;
        public static int tvFareLabel = 2131230923;
        public static int tvPickup = 2131230924;
        public static int tvTimer = 2131230925;
        public static int tvTitle = 2131230926;
        private id() {}
    }
    public static final class layout {
        public static int activity_incoming_ride = 2131427356;
        public static int activity_main = 2131427357;
        public static int item_incoming_ride = 2131427362;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131624006;
        public static int gcm_defaultSenderId = 2131624022;
        public static int google_api_key = 2131624023;
        public static int google_app_id = 2131624024;
        public static int google_crash_reporting_api_key = 2131624025;
        public static int google_storage_bucket = 2131624026;
        public static int package_name = 2131624035;
        public static int project_id = 2131624036;
        public static int title_activity_main = 2131624048;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }
    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        private xml() {}
    }
}
