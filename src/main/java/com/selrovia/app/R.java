package com.selrovia.app;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f050058;
        public static int launch_background = 0x7f050059;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class layout {
        public static int player_view = 0x7f09001d;
        public static int player_controls = 0x7f09001c;

        private layout() {}
    }

    public static final class color {
        public static int launcher_bg = 0x7f03000b;

        private color() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0d0025;
        public static int Theme_SelroVia = 0x7f0d0031;
        public static int NormalTheme = 0x7f0d0026;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;

        private string() {}
    }
}
