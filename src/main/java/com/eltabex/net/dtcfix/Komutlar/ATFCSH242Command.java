package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATFCSH242Command class.</p>
 *
 */
public class ATFCSH242Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATFCSH242Command.</p>
     */
    public ATFCSH242Command() {
        // Sends flow control frames with the header 242.
        super("AT FC SH 242");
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
        return "AT FC SH 242";
    }


}
