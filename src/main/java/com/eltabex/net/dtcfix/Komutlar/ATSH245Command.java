package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH245Command class.</p>
 *
 */
public class ATSH245Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH245Command.</p>
     */
    public ATSH245Command() {
        // Sets the header of the following requests to 245.
        super("AT SH 245");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 245";
    }


}
