/*
 * Sends a fixed request and turns the reply into a newline-separated list of trouble codes.
 * readRawData collects the text up to the '>' prompt. performCalculations strips two header
 * patterns and line breaks, stores the result in the shared Global.MODIFIED_RESPONSE2 field and
 * then decodes it. The result accessors all return the decoded list.
 */
package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

public class TroubleCodes_BCM extends ObdCommand {

    /**
     * Indexed by the top two bits of the first hex digit, so digits 0-3 give P, 4-7 give C, 8-B
     * give B and C-F give U.
     */
    protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    protected StringBuilder codes = null;

    public TroubleCodes_BCM() {
        super("03A98112");
        codes = new StringBuilder();
    }

    public TroubleCodes_BCM(final TroubleCodes_BCM other) {
        super(other);
        codes = new StringBuilder();
    }

    @Override
    protected void performCalculations() {
        // strip response headers and line breaks
        String modifiedResponse = getResult().replaceAll(
                "^54181|54181|[\r\n]54181|^54581|54581|[\r\n]54581|[\r\n]",
                "");

        Log.e("cevap", modifiedResponse);
        Global.MODIFIED_RESPONSE2 = modifiedResponse;

        // read codes until the end of the response or an empty code

        int offset = 0;

        while (offset + 6 <= modifiedResponse.length()) {
            final byte firstDigit = hexStringToByteArray(modifiedResponse.charAt(offset)); // first
            // digit
            String tc = "";
            // Example: '4' becomes 0x40, so the letter is C and the second digit is 0; if the next
            // characters are "123AB", the code is "C0123 AB".
            tc += dtcLetters[(firstDigit & 0xC0) >> 6];
            tc += hexArray[(firstDigit & 0x30) >> 4];
            tc = tc + modifiedResponse.substring(offset + 1, offset + 4) + " "
                    + modifiedResponse.substring(offset + 4, offset + 6);
            // Six zeros decode to this value, which ends the list.
            if(tc.equals("P0000 00"))
                break;
            // add the code to the list
            codes.append(tc);
            codes.append('\n');
            // Each code uses six characters of a fourteen-character step, and the rest of the step
            // is skipped.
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
