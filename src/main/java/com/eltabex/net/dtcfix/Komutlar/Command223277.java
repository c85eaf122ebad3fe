package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>Command223277 class.</p>
 *
 */
public class Command223277 extends ObdProtocolCommand {

    /**
     * <p>Constructor for Command223277.</p>
     */
    public Command223277() {
        // Reads data identifier 3277. The reply, spaces and line breaks removed, holds 623277 and
        // then the data bytes.
        super("223277");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        return getResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "223277";
    }


}
