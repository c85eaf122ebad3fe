package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCF7EACommand class.</p>
 *
 */
public class ATCF7EACommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATCF7EACommand.</p>
     */
    public ATCF7EACommand() {
        // Passes on only CAN replies whose ID matches 7EA under the mask.
        super("AT CF 7EA");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CF 7EA";
    }


}
