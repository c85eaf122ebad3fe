/*
 * Live-data command that sends request "01 11" and leaves reading and percentage formatting of the
 * reply to PercentageObdCommand. It supplies only a display name chosen by the app language.
 */
package com.eltabex.net.dtcfix.KomutCanli;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.PercentageObdCommand;

public class ThrottlePositionCommand extends PercentageObdCommand {

    /**
     * <p>Constructor for ThrottlePositionCommand.</p>
     */
    public ThrottlePositionCommand() {
        super("01 11");
    }

    /**
     * <p>Constructor for ThrottlePositionCommand.</p>
     *
     * @param other a {@link ThrottlePositionCommand} object.
     */
    public ThrottlePositionCommand(ThrottlePositionCommand other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Uses the same language test as the other live-data commands: "tr_" or "az_" anywhere in
        // LOCALE_DIL, in any case, selects the Turkish name table.
        if (Global.LOCALE_DIL.matches("(?i).*tr_.*")   || Global.LOCALE_DIL.matches("(?i).*az_.*")  ) {
            return AvailableCommandNames_TR.THROTTLE_POS.getValue();
        }
        else
        {
            return AvailableCommandNames.THROTTLE_POS.getValue();
        }

    }

}
