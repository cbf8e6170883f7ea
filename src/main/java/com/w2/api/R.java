package com.w2.api;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int BLUETOOTH_IS_OFF = 2131492864;
        public static final int BLUETOOTH_LE_NOT_SUPPORTED = 2131492865;
        public static final int app_name = 2131492906;

        private string() {
        }
    }
}
