package net.lanbeno.cally.client;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int colorAccent = 2131034153;
        public static int colorPrimary = 2131034154;
        public static int colorPrimaryDark = 2131034155;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165272;
        public static int ic_launcher_foreground = 2131165273;
        public static int item_background = 2131165274;
    }

    public static final class id {
        private id() {}

        public static int background = 2131230782;
        public static int call = 2131230787;
        public static int gn = 2131230807;
        public static int holder = 2131230809;
        public static int pn = 2131230834;
        public static int save = 2131230840;
        public static int stop = 2131230866;
        public static int text = 2131230883;
        public static int title = 2131230888;
        public static int version = 2131230897;
        public static int world = 2131230903;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_setting = 2131427357;
        public static int activity_update = 2131427358;
        public static int item_waits = 2131427360;
        public static int view_overlay = 2131427371;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        public static int icon = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int silent = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623963;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}

        public static int usb_device_filter = 2131820544;
    }
}
