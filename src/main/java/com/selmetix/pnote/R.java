package com.selmetix.pnote;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int color_white = 2131034162;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int all_mode_left = 2131099731;
        public static int nav_header_height = 2131099756;
        public static int nav_header_text_left = 2131099757;
    }

    public static final class id {
        private id() {
        }

        public static int testBtn = 2131230974;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_welcome = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }
}
