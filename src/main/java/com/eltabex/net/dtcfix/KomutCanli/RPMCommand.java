/*
 * Sends request "01 0C" and decodes bytes 2 and 3 of the reply into rpm. The formatted result, the
 * calculated result and getRPM all read that field, and getName picks a Turkish or default label
 * from the app language.
 */
package com.eltabex.net.dtcfix.KomutCanli;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;

public class RPMCommand extends ObdCommand {

    /**
     * Stays -1 until performCalculations stores (A*256+B)/4 from the reply. For example, bytes 1A
     * F8 give (26*256+248)/4 = 6904/4 = 1726, and integer division drops any remainder.
     */
    private int rpm = -1;

    /**
     * <p>Constructor for RPMCommand.</p>
     */
    public RPMCommand() {
        super("01 0C");
    }

    /**
     * <p>Constructor for RPMCommand.</p>
     *
     * @param other a {@link RPMCommand} object.
     */
    public RPMCommand(RPMCommand other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {
        // ignore first two bytes [41 0C] of the response
        rpm =  (buffer.get(2) * 256 + buffer.get(3)) / 4;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        // The unit follows the number with no space, as in "1726RPM".
        return String.format("%d%s", rpm, getResultUnit());
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(rpm);
    }

    /** {@inheritDoc} */
    @Override
    public String getResultUnit() {
        return "RPM";
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        if (Global.LOCALE_DIL.matches("(?i).*tr_.*")   || Global.LOCALE_DIL.matches("(?i).*az_.*")  ) {
            return AvailableCommandNames_TR.ENGINE_RPM.getValue();
        }
        else
        {
            return com.github.pires.obd.enums.AvailableCommandNames.ENGINE_RPM.getValue();
        }

    }

    /**
     * <p>getRPM.</p>
     *
     * @return a int.
     */
    public int getRPM() {
        return rpm;
    }
}
