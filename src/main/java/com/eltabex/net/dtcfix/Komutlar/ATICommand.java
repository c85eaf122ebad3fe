package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATICommand class.</p>
 *
 */
public class ATICommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATICommand.</p>
     */
    public ATICommand() {
        // Asks the adapter for its version text.
        super("AT I");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT I";
    }


}
