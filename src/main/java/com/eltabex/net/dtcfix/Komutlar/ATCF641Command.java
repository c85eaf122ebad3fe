package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF641Command class.</p>
 *
 */
public class ATCF641Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF641Command.</p>
     */
    public ATCF641Command() {
        // Passes on only CAN replies whose ID matches 641 under the mask.
        super("AT CF 641");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 641";
    }


}
