package com.example.motonav;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165284;
        public static int ic_launcher_foreground = 2131165285;
        public static int ic_launcher_monochrome = 2131165286;
        public static int theme_0 = 2131165301;
        public static int theme_1 = 2131165302;
        public static int theme_11 = 2131165303;
        public static int theme_13 = 2131165304;
        public static int theme_5 = 2131165305;
        public static int theme_speed_preview = 2131165306;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int Theme_MotoNav = 2131689738;
        private style() {}
    }

    public static final class xml {
        public static int amap_screen_reader = 2131820544;
        public static int backup_rules = 2131820545;
        public static int data_extraction_rules = 2131820546;
        private xml() {}
    }
}
