// Stand-in for the platform's dock toast strings, which stock Android lacks: they take the ids of
// the app's strings of the same names.
package com.android.internal;

public final class R {
    public static final class string {
        public static final int smart_face_scroll_enable_on_dock =
                com.samsung.android.smartface.R.string.smart_face_scroll_enable_on_dock;
        public static final int smart_face_scroll_disabled_on_undock =
                com.samsung.android.smartface.R.string.smart_face_scroll_disabled_on_undock;
    }
}
