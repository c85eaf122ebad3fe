package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATALCommand class.</p>
 *
 */
public class ATALCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATALCommand.</p>
     */
    public ATALCommand() {
        // Allows long messages, more than 7 data bytes per frame.
        super("AT AL");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT AL";
    }


}
