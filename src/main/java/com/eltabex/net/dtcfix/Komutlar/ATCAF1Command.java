package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCAF1Command class.</p>
 *
 */
public class ATCAF1Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCAF1Command.</p>
     */
    public ATCAF1Command() {
        // Turns CAN automatic formatting back on for the formatted requests.
        super("ATCAF1");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "ATCAF1";
    }


}
