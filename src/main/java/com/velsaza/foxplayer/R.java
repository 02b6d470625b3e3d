package com.velsaza.foxplayer;

public final class R {
    public static final class mipmap {
        public static final int ic_bg = 0x7F010000;
        public static final int ic_fg = 0x7F010001;
        public static final int ic_launcher = 0x7F010002;
    }
}
