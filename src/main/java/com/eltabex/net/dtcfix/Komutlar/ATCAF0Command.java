package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdRawCommand;

/**
 * <p>ATCAF0Command class.</p>
 *
 */
public class ATCAF0Command extends ObdRawCommand {

    /**
     * <p>Constructor for ATCAF0Command.</p>
     */
    public ATCAF0Command() {
        // Turns CAN automatic formatting off, so replies keep their PCI bytes.
        super("AT CAF 0");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AT CAF 0";
    }


}
