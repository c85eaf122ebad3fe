package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>LineFeedOnCommand class.</p>
 *
 */
public class LineFeedOnCommand extends ObdRawCommand {

    /**
     * <p>Constructor for LineFeedOnCommand.</p>
     */
    public LineFeedOnCommand() {
        // Turns line feeds after each carriage return on.
        super("AT L1");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT L1";
    }


}
