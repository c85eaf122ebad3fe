package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>TroubleCodes class.</p>
 *
 */
public class Command021A90 extends ObdCommand {

    /**
     * Holds one code per line. It is never cleared, so parsing again on the same instance appends
     * to the earlier list.
     */
    protected StringBuilder codes = null;

    // dtcLetters array to be addressed by the int represented by the first 2
    // bits of
    // the DTC string
    protected final static char[] dtcLetters = {'P', 'C', 'B', 'U'};

    // A hexArray to quickly get the hex representation of a byte, used in
    // translating the
    // first digit of a DTC.
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public Command021A90() {
        super("021A90");

        codes = new StringBuilder();
    }

    /**
     * A copy starts with an empty code list; parsed codes are not copied.
     */
    public Command021A90(Command021A90 other) {
        super(other);

        codes = new StringBuilder();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {
        // Line breaks must still be present here. The header is removed only at the start or right
        // after a break, and then the breaks themselves are removed.
        String workingData = getResult();
        Log.e("aaaa", workingData);

        // strip the 5E881 line headers and line breaks
        workingData = workingData.replaceAll("^5E881|[\r\n]5E881|[\r\n]", "");
        Log.e("cevap", workingData);

        // The first 11 characters are skipped. From there each code is read from the first 4 of
        // every 8 characters; a last group with fewer than 4 characters left is not read.
        int startIndex = 11;

        // For example, group "0133" gives P0133. "D123" gives U1123, because D's top bit pairs are
        // 11 and 01. A non-hex first character becomes -1 << 4 and yields U3.
        for (int i = startIndex; i + 4 <= workingData.length(); i += 8) {
            // get the first byte to determine the letter
            byte firstDigit = hexStringToByteArray(workingData.charAt(i));

            // Get the first letter by masking the top 2 bits and get the
            // corresponding letter out of the dtcLetters array
            String dtcString = "" + dtcLetters[(firstDigit & 0xC0) >> 6];

            // Get the second digit by masking the lower 2 bits and add it to
            // dtcString
            dtcString += hexArray[(firstDigit & 0x30) >> 4];

            // read the 2nd byte and add it to dtcString
            dtcString += workingData.substring(i + 1, i + 4);

            // check for non existing codes
            if (dtcString.equals("P0000"))
                continue;

            // P0000 groups are skipped rather than ending the loop, so groups after an empty slot
            // are still read.
            codes.append(dtcString);
            codes.append('\n');
        }
    }

    /**
     * <p>hexStringToByteArray.</p>
     *
     * @param s a hex digit.
     * @return the digit's value shifted into the upper nibble.
     */
    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * <p>formatResult.</p>
     *
     * @return a {@link String} object.
     */
    public String formatResult() {
        return codes.toString();
    }

    /**
     * <p>getCalculatedResult.</p>
     *
     * @return a {@link String} object.
     */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(codes);
    }

    /**
     * Reads the response until the '>' prompt or the end of the stream,
     * dropping spaces. This method is overriden in order to grab multiple
     * lines from the OBD2 Bus.
     * <p>
     * {@inheritDoc}
     *
     * @throws IOException
     */
    @Override
    protected void readRawData(InputStream in) throws IOException {
        byte b; // -1 if the end of the stream is reached
        StringBuilder res = new StringBuilder();

        // read until '>' arrives OR end of stream reached
        char c;
        // Reads one byte at a time until the '>' prompt or the end of the stream. Spaces are
        // dropped but line breaks are kept, because performCalculations matches on them.
        while (((b = (byte) in.read()) != -1)) {
            c = (char) b;
            if (c == '>') // read until '>' arrives
            {
                break;
            }
            if (c != ' ') {
                res.append(c);
            }
        }

        rawData = res.toString().trim();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.TROUBLE_CODES.getValue();
    }

    /**
     * Left empty so no byte buffer is built; the codes are parsed from the result text instead.
     */
    @Override
    protected void fillBuffer() {
    }
}
