package com.renvitix.ww_shared_service_android;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131492906;

        private string() {
        }
    }
}
