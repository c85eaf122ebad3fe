package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSD300000Command class.</p>
 *
 */
public class ATFCSD300000Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATFCSD300000Command.</p>
     */
    public ATFCSD300000Command() {
        // Sets the flow control data bytes: continue to send, no block limit, no gap.
        super("AT FC SD 30 00 00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT FC SD 30 00 00";
    }


}
