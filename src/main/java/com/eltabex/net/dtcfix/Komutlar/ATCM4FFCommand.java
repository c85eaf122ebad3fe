package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCM4FFCommand class.</p>
 *
 */
public class ATCM4FFCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATCM4FFCommand.</p>
     */
    public ATCM4FFCommand() {
        // Sets the CAN ID mask that the AT CF filter is compared under.
        super("AT CM 4FF");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CM 4FF";
    }


}
