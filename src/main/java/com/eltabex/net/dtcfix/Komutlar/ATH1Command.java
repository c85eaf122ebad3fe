package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATH1Command class.</p>
 *
 */
public class ATH1Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATH1Command.</p>
     */
    public ATH1Command() {
        // Turns headers on, so each reply line starts with its CAN ID.
        super("AT H1");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT H1";
    }


}
