package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF643Command class.</p>
 *
 */
public class ATCF643Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF643Command.</p>
     */
    public ATCF643Command() {
        // Passes on only CAN replies whose ID matches 643 under the mask.
        super("AT CF 643");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 643";
    }


}
