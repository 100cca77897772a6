package com.example.vibranium;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int atom_bar_gray = 2131099677;

        public static int atom_cream = 2131099678;

        public static int atom_ink = 2131099679;

        public static int atom_orange = 2131099680;

        public static int atom_orange_light = 2131099681;

        public static int atom_splash_dark = 2131099682;

        public static int atom_splash_light = 2131099683;

        public static int black = 2131099689;

        public static int ic_launcher_background = 2131099763;

        public static int vibranium_orange = 2131100412;

        public static int white = 2131100413;
    }

    public static final class drawable {
        private drawable() {}

        public static int atom_logo_circle = 2131230840;

        public static int ic_clear = 2131230886;

        public static int ic_contact = 2131230889;

        public static int ic_courses = 2131230890;

        public static int ic_email = 2131230891;

        public static int ic_home = 2131230892;

        public static int ic_launcher_background = 2131230894;

        public static int ic_launcher_foreground = 2131230895;

        public static int ic_moon = 2131230899;

        public static int ic_notification = 2131230904;

        public static int ic_person = 2131230908;

        public static int ic_search = 2131230909;

        public static int ic_sun = 2131230911;

        public static int ic_whatsapp = 2131230912;

        public static int splash_background = 2131230986;

        public static int splash_logo = 2131230987;

        public static int system_splash_logo = 2131230988;
    }

    public static final class font {
        private font() {}

        public static int el_messiri = 2131296256;

        public static int noto_naskh_arabic = 2131296257;

        public static int noto_naskh_arabic_bold = 2131296258;

        public static int noto_naskh_arabic_regular = 2131296259;
    }

    public static final class id {
        private id() {}

        public static int bottomNav = 2131361889;

        public static int myWebView = 2131362103;

        public static int nav_account = 2131362104;

        public static int nav_courses = 2131362105;

        public static int nav_home = 2131362106;

        public static int offlineLogo = 2131362126;

        public static int offlineOverlay = 2131362127;

        public static int splashLogo = 2131362215;

        public static int splashOverlay = 2131362216;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;

        public static int activity_splash = 2131558429;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_menu = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_background = 2131755009;

        public static int ic_launcher_foreground = 2131755010;

        public static int ic_launcher_round = 2131755011;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951646;

        public static int gcm_defaultSenderId = 2131951698;

        public static int google_api_key = 2131951702;

        public static int google_app_id = 2131951703;

        public static int google_crash_reporting_api_key = 2131951704;

        public static int google_storage_bucket = 2131951705;

        public static int project_id = 2131951814;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Vibranium = 2132017272;

        public static int Theme_Vibranium = 2132017780;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132148224;

        public static int data_extraction_rules = 2132148225;

        public static int file_paths = 2132148226;
    }
}
