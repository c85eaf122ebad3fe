package com.dravitor.gruzer.gaugelibrary;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886127;
        public static final int dpf_monitor = 2131886178;
        public static final int egzoz = 2131886180;
        public static final int menzil = 2131886249;

        private string() {
        }
    }
}
