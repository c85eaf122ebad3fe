package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH7E2Command class.</p>
 *
 */
public class ATSH7E2Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH7E2Command.</p>
     */
    public ATSH7E2Command() {
        // Sets the header of the following requests to 7E2.
        super("AT SH 7E2");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 7E2";
    }


}
