package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATCF643Command class.</p>
 *
 */
public class ATCF643Command extends ObdProtocolCommand {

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
    public String getFormattedResult() {
        return getResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 643";
    }


}
