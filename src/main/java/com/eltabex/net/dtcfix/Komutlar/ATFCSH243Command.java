package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSH243Command class.</p>
 *
 */
public class ATFCSH243Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATFCSH243Command.</p>
     */
    public ATFCSH243Command() {
        // Sends flow control frames with the header 243.
        super("AT FC SH 243");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT FC SH 243";
    }


}
