package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATSH245Command class.</p>
 *
 */
public class ATSH245Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATSH245Command.</p>
     */
    public ATSH245Command() {
        // Sets the header of the following requests to 245.
        super("AT SH 245");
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
        return "AT SH 245";
    }


}
