package com.eltabex.net.dtcfix.KomutCanli;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.PercentageObdCommand;

/**
 * PercentageObdCommand reads the reply; this class sets the request, the decoding into degrees and
 * the localized name.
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
    protected void performCalculations() {
        // PID 0E is A / 2 - 64 degrees before top dead centre; the value is kept in percentage.
        percentage = buffer.get(2) / 2f - 64;
    }

    /** {@inheritDoc} */
    @Override
    public String getResultUnit() {
        return "\u00B0";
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
