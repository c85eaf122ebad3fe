package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATR1Command class.</p>
 *
 */
public class ATR1Command extends ObdRawCommand {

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
    public String getName() {
        return "AT R1";
    }


}
