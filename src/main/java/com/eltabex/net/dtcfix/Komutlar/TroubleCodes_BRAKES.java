/*
 * Sends a fixed request and decodes the reply into trouble codes, one per line. The reply is read
 * up to the '>' prompt, and one header pattern and all line breaks are removed. The text is then
 * stored in Global.MODIFIED_RESPONSE2, and six-character windows are decoded every eight
 * characters until the text runs out or six zeros appear.
 */
package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

public class TroubleCodes_BRAKES extends ObdCommand {

    protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Only performCalculations appends to it, and it is never cleared, so a second run on the same
     * instance adds its codes after the first run's.
     */
    protected StringBuilder codes = null;

    public TroubleCodes_BRAKES() {
        super("03A98112");
        codes = new StringBuilder();
    }

    public TroubleCodes_BRAKES(final TroubleCodes_BRAKES other) {
        super(other);
        codes = new StringBuilder();
    }

    @Override
    protected void performCalculations() {
        // strip response headers and line breaks
        String modifiedResponse = getResult().replaceAll(
                "^54381|54381|[\r\n]54381|[\r\n]",
                "");

        Log.e("cevap", modifiedResponse);
        Global.MODIFIED_RESPONSE2 = modifiedResponse;

        // read codes until the end of the response or an empty code

        int offset = 0;

        while (offset + 6 <= modifiedResponse.length()) {
            final byte firstDigit = hexStringToByteArray(modifiedResponse.charAt(offset)); // first
            // digit
            String tc = "";
            tc += dtcLetters[(firstDigit & 0xC0) >> 6];
            tc += hexArray[(firstDigit & 0x30) >> 4];
            tc = tc + modifiedResponse.substring(offset + 1, offset + 4) + " "
                    + modifiedResponse.substring(offset + 4, offset + 6);
            if(tc.equals("P0000 00"))
                break;
                // add the code to the list
            codes.append(tc);
            codes.append('\n');
            // Eight characters per step, so the two characters after each six-character code are
            // skipped.
            offset += 8;
        }
    }

    private byte hexStringToByteArray(final char s) {
        // Puts the digit in the high nibble for the masks in performCalculations; a non-hex
        // character gives -1, which decodes as "U3".
        return (byte) (Character.digit(s, 16) << 4);
    }

    public String formatResult() {
        return codes.toString();
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(codes);
    }

    @Override
    protected void fillBuffer() {
    }

    @Override
    protected void readRawData(final InputStream in) throws IOException {
        final StringBuilder res = new StringBuilder();
        // read until '>' arrives
        byte b;
        // Stops at the '>' prompt or at end of stream and drops spaces, so the hex digits stay
        // next to each other.
        while ((b = (byte) in.read()) != -1) {
            final char c = (char) b;
            if (c == '>') {
                break;
            } else if (c != ' ') {
                res.append(c);
            }
        }
        rawData = res.toString().trim();
    }

    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    @Override
    public String getName() {
        return AvailableCommandNames.TROUBLE_CODES.getValue();
    }

}
