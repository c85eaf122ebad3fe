package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH7E1Command class.</p>
 *
 */
public class ATSH7E1Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH7E1Command.</p>
     */
    public ATSH7E1Command() {
        // Sets the header of the following requests to 7E1.
        super("AT SH 7E1");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 7E1";
    }


}
