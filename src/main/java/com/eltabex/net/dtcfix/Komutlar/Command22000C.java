package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>Command22000C class.</p>
 *
 */
public class Command22000C extends ObdRawCommand {

    /**
     * <p>Constructor for Command22000C.</p>
     */
    public Command22000C() {
        // Reads data identifier 000C. The reply, spaces and line breaks removed, holds 62000C and
        // then the data bytes.
        super("22000C");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "22000C";
    }


}
