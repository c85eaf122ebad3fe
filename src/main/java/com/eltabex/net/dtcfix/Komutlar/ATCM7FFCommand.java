package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCM7FFCommand class.</p>
 *
 */
public class ATCM7FFCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATCM7FFCommand.</p>
     */
    public ATCM7FFCommand() {
        // Sets the CAN ID mask that the AT CF filter is compared under.
        super("AT CM 7FF");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CM 7FF";
    }


}
