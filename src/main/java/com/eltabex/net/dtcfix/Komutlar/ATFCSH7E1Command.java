package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSH7E1Command class.</p>
 *
 */
public class ATFCSH7E1Command extends ObdRawCommand {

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
    public String getName() {
        return "AT FC SH 7E1";
    }


}
