package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>Command0104 class.</p>
 *
 */
public class Command0104 extends ObdRawCommand {

    /**
     * <p>Constructor for Command0104.</p>
     */
    public Command0104() {
        // Mode 01 PID 04, calculated engine load. The reply is returned unchanged.
        super("01 04");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "01 04";
    }


}
