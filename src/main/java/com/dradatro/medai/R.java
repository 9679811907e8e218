package com.dradatro.medai;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int arrow_left_long_line = 2131165263;
        public static int launch_background = 2131165316;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131755175;
        public static int NormalTheme = 2131755176;
    }
}
