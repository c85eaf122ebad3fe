package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF645Command class.</p>
 *
 */
public class ATCF645Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF645Command.</p>
     */
    public ATCF645Command() {
        // Passes on only CAN replies whose ID matches 645 under the mask.
        super("AT CF 645");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 645";
    }


}
