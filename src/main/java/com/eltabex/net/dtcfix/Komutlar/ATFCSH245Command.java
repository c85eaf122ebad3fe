package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSH245Command class.</p>
 *
 */
public class ATFCSH245Command extends ObdRawCommand {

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
    public String getName() {
        return "AT FC SH 245";
    }


}
