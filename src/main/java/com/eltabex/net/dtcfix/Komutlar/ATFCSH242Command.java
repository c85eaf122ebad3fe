package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSH242Command class.</p>
 *
 */
public class ATFCSH242Command extends ObdRawCommand {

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
    public String getName() {
        return "AT FC SH 242";
    }


}
