package com.bravolio.nbrc;

public final class R {

    public static final class mipmap {
        public static int app_icon = 0x7f040000;
        public static int app_icon_round = 0x7f040001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f050005;

        private string() {}
    }

    private R() {}

}
