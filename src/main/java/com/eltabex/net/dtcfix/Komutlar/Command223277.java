package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>Command223277 class.</p>
 *
 */
public class Command223277 extends ObdRawCommand {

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
    public String getName() {
        return "223277";
    }


}
