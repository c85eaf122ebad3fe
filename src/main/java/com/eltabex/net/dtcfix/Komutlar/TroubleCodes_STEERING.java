package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

public class TroubleCodes_STEERING extends ObdCommand {

    protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    protected StringBuilder codes = null;

    public TroubleCodes_STEERING() {
        super("03A98112");
        codes = new StringBuilder();
    }

    @Override
    protected void performCalculations() {
        // strip response headers and line breaks
        String modifiedResponse = getResult().replaceAll(
                "^54281|54281|[\r\n]54281|[\r\n]",
                "");

        Log.e("cevap", modifiedResponse);
        Global.MODIFIED_RESPONSE2 = modifiedResponse;

        // read codes until the end of the response

        int offset = 0;

        while (offset + 4 <= modifiedResponse.length()) {
            final byte firstDigit = hexStringToByteArray(modifiedResponse.charAt(offset)); // first
            // digit
            String tc = "";
            tc += dtcLetters[(firstDigit & 0xC0) >> 6];
            tc += hexArray[(firstDigit & 0x30) >> 4];
            tc = tc + modifiedResponse.substring(offset + 1, offset + 4);
            // As in DTC_Steering's Wi-Fi path, an empty code is skipped and decoding goes on.
            if(!tc.equals("P0000")) {
                // add the code to the list
                codes.append(tc);
                codes.append('\n');
            }
            // Records are 14 chars apart, and only the first four of each are decoded.
            offset += 14;
        }
    }

    private byte hexStringToByteArray(final char s) {
        return (byte) (Character.digit(s, 16) << 4);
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
