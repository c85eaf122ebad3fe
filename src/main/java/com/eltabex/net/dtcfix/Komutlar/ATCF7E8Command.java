package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF7E8Command class.</p>
 *
 */
public class ATCF7E8Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF7E8Command.</p>
     */
    public ATCF7E8Command() {
        // Passes on only CAN replies whose ID matches 7E8 under the mask.
        super("AT CF 7E8");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 7E8";
    }


}
