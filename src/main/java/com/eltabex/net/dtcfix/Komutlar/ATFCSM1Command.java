package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATFCSM1Command class.</p>
 *
 */
public class ATFCSM1Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATFCSM1Command.</p>
     */
    public ATFCSM1Command() {
        // Flow control mode 1: the header and data set with AT FC SH and AT FC SD are used.
        super("AT FC SM1");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT FC SM1";
    }


}
