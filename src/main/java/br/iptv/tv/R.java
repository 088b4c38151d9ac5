package br.iptv.tv;

/** IDs dos recursos do app. */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040000;

        private drawable() {}
    }

    public static final class color {
        public static int ic_bg = 0x7f020002;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;

        private string() {}
    }
}
