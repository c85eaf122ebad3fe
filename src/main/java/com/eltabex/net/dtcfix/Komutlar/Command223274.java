package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>Command223274 class.</p>
 *
 */
public class Command223274 extends ObdRawCommand {

    /**
     * <p>Constructor for Command223274.</p>
     */
    public Command223274() {
        // Reads data identifier 3274. The reply, spaces and line breaks removed, holds 623274 and
        // then the data bytes.
        super("223274");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "223274";
    }


}
