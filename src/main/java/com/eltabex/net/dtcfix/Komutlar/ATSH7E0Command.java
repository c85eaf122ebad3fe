package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH7E0Command class.</p>
 *
 */
public class ATSH7E0Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH7E0Command.</p>
     */
    public ATSH7E0Command() {
        // Sets the header of the following requests to 7E0.
        super("AT SH 7E0");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 7E0";
    }


}
