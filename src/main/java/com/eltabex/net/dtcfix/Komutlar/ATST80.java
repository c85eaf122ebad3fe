package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATST80 class.</p>
 *
 */
public class ATST80 extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATST80.</p>
     */
    public ATST80() {
        // Sets the ELM327 reply timeout to 0x80 units of 4 ms, that is 128 * 4 = 512 ms.
        super("AT ST 80");
    }

    /**
     * <p>Constructor for ATST80.</p>
     *
     * @param other a {@link ATST80} object.
     */
    public ATST80(ATST80 other) {
        super(other);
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
        // The reported name is the fixed "AT", not the full command text.
        return "AT";
    }


}
