package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSH7E2Command class.</p>
 *
 */
public class ATFCSH7E2Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATFCSH7E2Command.</p>
     */
    public ATFCSH7E2Command() {
        // Sends flow control frames with the header 7E2.
        super("AT FC SH 7E2");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT FC SH 7E2";
    }


}
