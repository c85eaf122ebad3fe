package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATARCommand class.</p>
 *
 */
public class ATARCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATARCommand.</p>
     */
    public ATARCommand() {
        // Sets the receive address automatically from the header in use.
        super("AT AR");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT AR";
    }


}
