package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF7E9Command class.</p>
 *
 */
public class ATCF7E9Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF7E9Command.</p>
     */
    public ATCF7E9Command() {
        // Passes on only CAN replies whose ID matches 7E9 under the mask.
        super("AT CF 7E9");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 7E9";
    }


}
