package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATFCSH241Command class.</p>
 *
 */
public class ATFCSH241Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATFCSH241Command.</p>
     */
    public ATFCSH241Command() {
        // Sends flow control frames with the header 241.
        super("AT FC SH 241");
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
        return "AT FC SH 241";
    }


}
