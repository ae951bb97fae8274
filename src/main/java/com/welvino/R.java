package com.welvino;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int icon_background = 0x7f020004;
        public static int splash = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class font {
        private font() {}

        public static int fraunces_bold = 0x7f050000;
        public static int fraunces_semibold = 0x7f050001;
        public static int nunito_bold = 0x7f050002;
        public static int nunito_regular = 0x7f050003;
        public static int nunito_semibold = 0x7f050004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_WelviNo = 0x7f0b000a;
    }
}
