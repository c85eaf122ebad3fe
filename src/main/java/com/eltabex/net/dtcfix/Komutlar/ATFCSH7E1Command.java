package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATFCSH7E1Command class.</p>
 *
 */
public class ATFCSH7E1Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATFCSH7E1Command.</p>
     */
    public ATFCSH7E1Command() {
        // Sends flow control frames with the header 7E1.
        super("AT FC SH 7E1");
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
        return "AT FC SH 7E1";
    }


}
