package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATSH241Command class.</p>
 *
 */
public class ATSH241Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATSH241Command.</p>
     */
    public ATSH241Command() {
        // Sets the header of the following requests to 241.
        super("AT SH 241");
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
        return "AT SH 241";
    }


}
