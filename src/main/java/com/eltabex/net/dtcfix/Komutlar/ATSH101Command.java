package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH101Command class.</p>
 *
 */
public class ATSH101Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH101Command.</p>
     */
    public ATSH101Command() {
        // Sets the header of the following requests to 101.
        super("AT SH 101");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 101";
    }


}
