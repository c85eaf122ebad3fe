/*
 * Sends a fixed request and lists the decoded trouble codes, one per line. performCalculations
 * strips two header patterns and line breaks, pads short replies and stores the text in
 * Global.MODIFIED_RESPONSE2. It then decodes four-character windows every fourteen characters, and
 * each code is five characters with no suffix.
 */
package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

public class TroubleCodes_TRANSMISSION extends ObdCommand {

    protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    protected StringBuilder codes = null;

    public TroubleCodes_TRANSMISSION() {
        super("03A98112");
        codes = new StringBuilder();
    }

    /**
     * Copies the base command state from the given instance but starts with an empty code list.
     */
    public TroubleCodes_TRANSMISSION(final TroubleCodes_ENGINE other) {
        super(other);
        codes = new StringBuilder();
    }

    @Override
    protected void performCalculations() {
        // strip response headers and line breaks
        String modifiedResponse = getResult().replaceAll(
                "^5E981|5E981|[\r\n]5E981|^5EA81|5EA81|[\r\n]5EA81|[\r\n]",
                "");

        // A reply under fourteen characters becomes fourteen zeros, whose first window decodes to
        // "P0000" and stops the loop, leaving codes empty.
        if (modifiedResponse.length() < 14)
            modifiedResponse = "00000000000000";

        Log.e("cevap", modifiedResponse);
        Global.MODIFIED_RESPONSE2 = modifiedResponse;

        // read codes until the end of the response, a terminator or an empty code

        int offset = 0;

        // Four characters per window are enough because the code has no two-digit suffix.
        while (offset + 4 <= modifiedResponse.length()) {
            final byte firstDigit = hexStringToByteArray(modifiedResponse.charAt(offset)); // first
            // digit
            String tc = "";
            tc += dtcLetters[(firstDigit & 0xC0) >> 6];
            tc += hexArray[(firstDigit & 0x30) >> 4];
            // Example: "4123" decodes to "C0123".
            tc = tc + modifiedResponse.substring(offset + 1, offset + 4);
            // "7EA0" decodes to this value, since '7' maps to letter C and second digit 3.
            if(tc.equals("C3EA0"))
                break;
            if(tc.equals("P0000"))
                break;
            // add the code to the list
            codes.append(tc);
            codes.append('\n');
            // Only the first four characters of each fourteen are decoded.
            offset += 14;
        }
    }

    private byte hexStringToByteArray(final char s) {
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
        while ((b = (byte) in.read()) != -1) {
            final char c = (char) b;
            if (c == '>') {
                break;
            } else if (c != ' ') {
                res.append(c);
            }
        }
        // Trimmed so that whitespace before the prompt or at the start does not shift the windows.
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
