package com.eltabex.net.dtcfix.KomutCanli;

/**
 * Turkish names of the live commands in this package, used when LOCALE_DIL is Turkish or
 * Azerbaijani.
 */
public enum AvailableCommandNames_TR {

    ENGINE_OIL_TEMP("Motor yağı sıcaklığı"),
    ENGINE_RPM("Motor devri"),
    THROTTLE_POS("Gaz kelebeği konumu"),
    TIMING_ADVANCE("Ateşleme avansı");

    private final String value;

    AvailableCommandNames_TR(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
