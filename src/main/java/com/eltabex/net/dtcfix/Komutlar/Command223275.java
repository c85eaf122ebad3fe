package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>Command223275 class.</p>
 *
 */
public class Command223275 extends ObdRawCommand {

    /**
     * <p>Constructor for Command223275.</p>
     */
    public Command223275() {
        // Reads data identifier 3275. The reply, spaces and line breaks removed, holds 623275 and
        // then the data bytes.
        super("223275");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "223275";
    }


}
