/*
 * Sends a fixed request and decodes the reply into a newline-separated list of trouble codes.
 * After the '>'-terminated reply is read, performCalculations removes one header pattern and the
 * line breaks, pads short replies and saves the text to Global.MODIFIED_RESPONSE2. It then decodes
 * six-character windows every eight characters, stopping at the end of the text, at any of three
 * terminator codes or at six zeros.
 */
package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

public class TroubleCodes_ENGINE extends ObdCommand {

    protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    protected StringBuilder codes = null;

    public TroubleCodes_ENGINE() {
        super("03A98112");
        codes = new StringBuilder();
    }

    public TroubleCodes_ENGINE(final TroubleCodes_ENGINE other) {
        super(other);
        codes = new StringBuilder();
    }

    @Override
    protected void performCalculations() {
        // strip response headers and line breaks
        String modifiedResponse = getResult().replaceAll(
                "^5E881|5E881|[\r\n]5E881|[\r\n]",
                "");

        // A reply under eight characters becomes eight zeros, which decode to "P0000 00" at once,
        // so codes stays empty.
        if (modifiedResponse.length() < 8)
            modifiedResponse = "00000000";

        Log.e("cevap", modifiedResponse);
        Global.MODIFIED_RESPONSE2 = modifiedResponse;

        // read codes until the end of the response, a terminator or an empty code

        int offset = 0;

        // Needs six characters from offset, so a trailing partial code is dropped.
        while (offset + 6 <= modifiedResponse.length()) {
            final byte firstDigit = hexStringToByteArray(modifiedResponse.charAt(offset)); // first
            // digit
            String tc = "";
            tc += dtcLetters[(firstDigit & 0xC0) >> 6];
            tc += hexArray[(firstDigit & 0x30) >> 4];
            tc = tc + modifiedResponse.substring(offset + 1, offset + 4) + " "
                    + modifiedResponse.substring(offset + 4, offset + 6);
            // Traced: '7' becomes 0x70, giving letter index 1 (C) and second digit 3, so a window
            // "7E8044" decodes to "C3E80 44" and ends the loop; the 24 and 34 forms are reached
            // the same way.
            if(tc.equals("C3E80 44") ||tc.equals("C3E80 24") ||tc.equals("C3E80 34"))
                break;
            if(tc.equals("P0000 00"))
                break;
            // add the code to the list
            codes.append(tc);
            codes.append('\n');
            offset += 8;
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
        // Both constructors set codes, so this returns its text rather than "null".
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
