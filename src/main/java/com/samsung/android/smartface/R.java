package com.samsung.android.smartface;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int settings_facedetection=0x7f020000;
        public static final int stat_sys_smart_stay=0x7f020001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int smart_face_scroll_disabled_on_undock=0x7f040001;
        public static final int smart_face_scroll_enable_on_dock=0x7f040002;
    }
}
