package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATSTAFCommand class.</p>
 *
 */
public class ATSTAFCommand extends ObdRawCommand {

    /**
     * <p>Constructor for ATSTAFCommand.</p>
     */
    public ATSTAFCommand() {
        // Sets the reply timeout to 0xAF units of 4 ms, that is 175 * 4 = 700 ms.
        super("AT ST AF");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT ST AF";
    }


}
