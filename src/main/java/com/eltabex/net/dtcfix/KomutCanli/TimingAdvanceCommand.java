package com.eltabex.net.dtcfix.KomutCanli;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.PercentageObdCommand;

/**
 * PercentageObdCommand does the decoding; this class sets only the request and the localized name.
 */
public class TimingAdvanceCommand extends PercentageObdCommand {

    /**
     * <p>Constructor for TimingAdvanceCommand.</p>
     */
    public TimingAdvanceCommand() {
        super("01 0E");
    }

    /**
     * <p>Constructor for TimingAdvanceCommand.</p>
     *
     * @param other a {@link TimingAdvanceCommand} object.
     */
    public TimingAdvanceCommand(TimingAdvanceCommand other) {
        super(other);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        // Uses the Turkish name table when LOCALE_DIL contains "tr_" or "az_" in any case. The
        // unqualified AvailableCommandNames is this package's class.
        if (Global.LOCALE_DIL.matches("(?i).*tr_.*")   || Global.LOCALE_DIL.matches("(?i).*az_.*")  ) {
            return AvailableCommandNames_TR.TIMING_ADVANCE.getValue();
        }
        else
        {
            return AvailableCommandNames.TIMING_ADVANCE.getValue();
        }

    }
}
