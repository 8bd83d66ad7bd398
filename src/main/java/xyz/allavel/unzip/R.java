package xyz.allavel.unzip;

public final class R {
    private R() {}

    public static final class drawable {
        public static int author_support = 0x7f040000;
        public static int ic_external_link = 0x7f040007;
        public static int ic_launcher_fg = 0x7f040008;
        public static int ic_option_folder = 0x7f040009;
        public static int ic_option_lock = 0x7f04000a;
        public static int ic_support_heart = 0x7f04000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }

    public static final class color {
        public static int app_bg = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int notif_channel_desc = 0x7f09004b;
        public static int notif_channel_name = 0x7f09004c;

        private string() {}
    }

    public static final class style {
        public static int Theme_UnzipWorkshop = 0x7f0a000a;

        private style() {}
    }
}
