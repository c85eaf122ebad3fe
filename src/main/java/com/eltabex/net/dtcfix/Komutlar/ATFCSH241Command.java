package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSH241Command class.</p>
 *
 */
public class ATFCSH241Command extends ObdRawCommand {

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
    public String getName() {
        return "AT FC SH 241";
    }


}
