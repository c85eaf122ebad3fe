package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>Command22303A class.</p>
 *
 */
public class Command22303A extends ObdRawCommand {

    /**
     * <p>Constructor for Command22303A.</p>
     */
    public Command22303A() {
        // Reads data identifier 303A. The reply, spaces and line breaks removed, holds 62303A and
        // then the data bytes.
        super("22303A");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "22303A";
    }


}
