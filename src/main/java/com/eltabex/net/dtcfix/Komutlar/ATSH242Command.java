package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSH242Command class.</p>
 *
 */
public class ATSH242Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATSH242Command.</p>
     */
    public ATSH242Command() {
        // Sets the header of the following requests to 242.
        super("AT SH 242");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT SH 242";
    }


}
