package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATICommand class.</p>
 *
 */
public class ATICommand extends ObdProtocolCommand {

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
    public String getFormattedResult() {
        return getResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT I";
    }


}
