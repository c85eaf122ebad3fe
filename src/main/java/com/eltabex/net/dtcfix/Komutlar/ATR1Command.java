package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATR1Command class.</p>
 *
 */
public class ATR1Command extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATR1Command.</p>
     */
    public ATR1Command() {
        // Turns responses on.
        super("AT R1");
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
        return "AT R1";
    }


}
