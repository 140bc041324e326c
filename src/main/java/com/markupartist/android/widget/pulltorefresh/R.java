package com.markupartist.android.widget.pulltorefresh;

public final class R {
    public static final class drawable {
        public static final int ic_pulltorefresh_arrow=0x7f02009e;
        public static final int icon=0x7f0200be;
        public static final int pull_to_refresh_header_background=0x7f020170;
    }
    public static final class id {
        public static final int pull_to_refresh_header=0x7f0e00c7;
        public static final int pull_to_refresh_image=0x7f0e00c8;
        public static final int pull_to_refresh_progress=0x7f0e00c9;
        public static final int pull_to_refresh_text=0x7f0e00ca;
        public static final int pull_to_refresh_updated_at=0x7f0e00cb;
    }
    public static final class layout {
        public static final int pull_to_refresh_header=0x7f04005e;
    }
    public static final class string {
        public static final int app_name=0x7f0c005d;
        public static final int pull_to_refresh_pull_label=0x7f0c00fe;
        public static final int pull_to_refresh_refreshing_label=0x7f0c0100;
        public static final int pull_to_refresh_release_label=0x7f0c00ff;
        public static final int pull_to_refresh_tap_label=0x7f0c0101;
    }
}
