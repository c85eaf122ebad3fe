package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH243Command class.</p>
 *
 */
public class ATSH243Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH243Command.</p>
     */
    public ATSH243Command() {
        // Sets the header of the following requests to 243.
        super("AT SH 243");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 243";
    }


}
