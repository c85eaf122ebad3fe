package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH241Command class.</p>
 *
 */
public class ATSH241Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH241Command.</p>
     */
    public ATSH241Command() {
        // Sets the header of the following requests to 241.
        super("AT SH 241");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 241";
    }


}
