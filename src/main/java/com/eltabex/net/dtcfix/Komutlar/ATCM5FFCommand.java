package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCM5FFCommand class.</p>
 *
 */
public class ATCM5FFCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATCM5FFCommand.</p>
     */
    public ATCM5FFCommand() {
        // Sets the CAN ID mask that the AT CF filter is compared under.
        super("AT CM 5FF");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CM 5FF";
    }


}
