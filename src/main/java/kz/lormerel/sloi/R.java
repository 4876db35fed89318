package kz.lormerel.sloi;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_sloi_app = 2131165300;
        public static int ic_sloi_background = 2131165301;
        public static int ic_sloi_foreground = 2131165302;
        public static int ic_sloi_monochrome = 2131165303;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_sloi = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623965;
        public static int notification_channel_name = 2131624068;
        public static int notification_channel_description = 2131624067;
        public static int notification_title = 2131624072;
        public static int notification_text = 2131624071;
        public static int notification_hide = 2131624069;
        public static int notification_translate = 2131624073;
        public static int notification_stop = 2131624070;
    }

    public static final class style {
        private style() {}
        public static int Theme_Sloi = 2131689742;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131820544;
    }
}
