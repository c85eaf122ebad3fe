package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH7DFCommand class.</p>
 *
 */
public class ATSH7DFCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH7DFCommand.</p>
     */
    public ATSH7DFCommand() {
        // Sets the header of the following requests to 7DF.
        super("AT SH 7DF");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 7DF";
    }


}
