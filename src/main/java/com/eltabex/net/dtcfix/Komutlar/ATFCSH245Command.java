package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATFCSH245Command class.</p>
 *
 */
public class ATFCSH245Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATFCSH245Command.</p>
     */
    public ATFCSH245Command() {
        // Sends flow control frames with the header 245.
        super("AT FC SH 245");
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
        return "AT FC SH 245";
    }


}
