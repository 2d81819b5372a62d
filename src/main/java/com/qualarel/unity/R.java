package com.qualarel.unity;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int native_share_app_icon = 2131230830;
        public static final int native_share_app_name = 2131230831;
        public static final int native_share_grid_view_holder = 2131230832;

        private id() {
        }
    }

    public static final class layout {
        public static final int native_share_custom_dialog_holder = 2131427358;
        public static final int native_share_grid_element = 2131427359;
        public static final int native_share_grid_view = 2131427360;

        private layout() {
        }
    }

    public static final class style {
        public static final int Theme_NativeShareTransparent = 2131689739;

        private style() {
        }
    }
}
