package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF642Command class.</p>
 *
 */
public class ATCF642Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF642Command.</p>
     */
    public ATCF642Command() {
        // Passes on only CAN replies whose ID matches 642 under the mask.
        super("AT CF 642");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 642";
    }


}
