package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>FE013E0000000000 class.</p>
 *
 */
public class FE013E0000000000 extends ObdProtocolCommand {

    /**
     * <p>Constructor for FE013E0000000000.</p>
     */
    public FE013E0000000000() {
        // The command text is sent exactly as written; this class adds no parsing.
        super("FE013E0000000000");
    }

    /**
     * <p>Constructor for FE013E0000000000.</p>
     *
     * @param other a {@link FE013E0000000000} object.
     */
    public FE013E0000000000(FE013E0000000000 other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        // The reply is returned unchanged, and getName reports the command text itself.
        return getResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "FE013E0000000000";
    }


}
