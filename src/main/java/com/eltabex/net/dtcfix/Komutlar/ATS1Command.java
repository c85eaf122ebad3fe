package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATS1Command class.</p>
 *
 */
public class ATS1Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATS1Command.</p>
     */
    public ATS1Command() {
        // Turns spaces between the reply bytes on.
        super("AT S1");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT S1";
    }


}
