package com.melmerix.rainbowreminder;

public final class R
{
    private R() {}

    public static final class anim {
        public static int slide_right_in = 2130771968;
        public static int slide_up = 2130771969;

        private anim() {}
    }

    public static final class array {
        public static int bundled_libs = 2130837504;
        public static int load_local_libs = 2130837505;
        public static int qt_libs = 2130837506;

        private array() {}
    }

    public static final class drawable {
        public static int alarm_clock = 2131099648;

        private drawable() {}
    }

    public static final class integer {
        public static int min_screen_width_bucket = 2131230720;

        private integer() {}
    }

    public static final class mipmap {
        public static int gdt_ic_express_pause = 2131361792;
        public static int gdt_ic_express_play = 2131361793;
        public static int ic_launcher = 2131361794;

        private mipmap() {}
    }

    public static final class string {
        public static int bundle_local_qt_libs = 2131427329;
        public static int fatal_error_msg = 2131427337;
        public static int static_init_classes = 2131427338;
        public static int system_libs_prefix = 2131427340;
        public static int use_local_qt_libs = 2131427341;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;
        public static int DialogAnimationRight = 2131492865;
        public static int DialogAnimationUp = 2131492866;
        public static int DialogFullScreen = 2131492867;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;
        public static int gdt_file_path = 2131623937;
        public static int qtprovider_paths = 2131623938;

        private xml() {}
    }
}
