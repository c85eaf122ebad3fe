package com.eltabex.net.dtcfix.KomutCanli;

/**
 * English names of the live commands in this package, as obd-java-api names them.
 */
public enum AvailableCommandNames {

    ENGINE_OIL_TEMP("Engine oil temperature"),
    THROTTLE_POS("Throttle Position"),
    TIMING_ADVANCE("Timing Advance");

    private final String value;

    AvailableCommandNames(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
