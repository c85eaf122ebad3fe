package com.eltabex.net.dtcfix.Komutlar;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * <p>ATE0 class.</p>
 *
 */
public class ATE0 extends ObdProtocolCommand {

    /**
     * <p>Constructor for ATE0.</p>
     */
    public ATE0() {
        // ATE0 turns off ELM327 command echo, so later replies hold only the response and not the
        // sent text.
        super("ATE0");
    }

    /**
     * <p>Constructor for ATE0.</p>
     *
     * @param other a {@link ATE0} object.
     */
    public ATE0(ATE0 other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        // The adapter reply is returned unchanged.
        return getResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "ATE0";
    }


}
