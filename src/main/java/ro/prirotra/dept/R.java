package ro.prirotra.dept;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_bg = 0x7f020004;
        public static int window_bg = 0x7f020009;
        private color() {}
    }

    public static final class drawable {
        public static int chat_wall_dark = 0x7f040000;
        public static int chat_wall_light = 0x7f040001;
        public static int ic_foreground = 0x7f040008;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_PrirotraEchipe = 0x7f0a000a;
        private style() {}
    }
}
