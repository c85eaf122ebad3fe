/*
 * Defines a live-data command that sends request "01 5C" and lets TemperatureCommand read the
 * reply as a temperature. This class adds only a display name that follows the app language.
 */
package com.eltabex.net.dtcfix.KomutCanli;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.temperature.TemperatureCommand;

public class OilTempCommand extends TemperatureCommand {

    /**
     * <p>Constructor for OilTempCommand.</p>
     */
    public OilTempCommand() {
        super("01 5C");
    }

    /**
     * <p>Constructor for OilTempCommand.</p>
     *
     * @param other a {@link OilTempCommand} object.
     */
    public OilTempCommand(OilTempCommand other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // The match ignores case, so any LOCALE_DIL containing "tr_" or "az_" gets the Turkish
        // name table and every other value gets the default one.
        if (Global.LOCALE_DIL.matches("(?i).*tr_.*")   || Global.LOCALE_DIL.matches("(?i).*az_.*")  ) {
            return AvailableCommandNames_TR.ENGINE_OIL_TEMP.getValue();
        }
        else
        {
            return AvailableCommandNames.ENGINE_OIL_TEMP.getValue();
        }


    }


}
