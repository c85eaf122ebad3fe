package com.eltabex.net.dtcfix.Komutlar;

import android.util.Log;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>TroubleCodes class.</p>
 *
 */
public class TroubleCodes_03 extends ObdCommand {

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

    public TroubleCodes_03() {
        super("03");

        codes = new StringBuilder();
    }

    /**
     * A copy starts with an empty code list; parsed codes are not copied.
     */
    public TroubleCodes_03(TroubleCodes_03 other) {
        super(other);

        codes = new StringBuilder();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {
        String workingData = getResult();
        int dtcStart;

        // An empty reply, or one of only "03" or "43", becomes "0000". That decodes to P0000 and
        // ends the loop with no codes. Any other reply needs at least four characters for the
        // prefix checks.
        if (workingData.length() == 0 || workingData.equals("03")
                || workingData.equals("43")) {
            workingData = "0000";
        }

        // short single-frame responses starting with 43: drop the "4300" that
        // starts a line (a unit with no codes) and start looking for a dtc at index 4.
        String modifiedResponse = workingData.replaceAll("[\r\n]", "");
        modifiedResponse = modifiedResponse.replaceAll("[ ]", "");
        int compactLength = modifiedResponse.length();

        // Compact single-line case: starts with "43", at most 28 characters, whole groups of 4.
        // Decoding skips "43" and the count byte, so "430101330000" gives P0133 and then P0000
        // stops it.
        if (modifiedResponse.substring(0, 2).equals("43") && compactLength <= 28 && compactLength % 4 == 0) {
            modifiedResponse = workingData.replaceAll("^4300|[\r\n ]4300|[\r\n ]", "");
            dtcStart = 4;
        } else {
            boolean buyuk = workingData.contains(":");
            // For a reply with "N:" markers, each line break plus marker is removed and 7
            // characters are skipped. "00A\r0:430201330171" leaves "01330171".
            if (buyuk) {
                modifiedResponse = workingData.replaceAll("[\r\n].:", "");
                dtcStart = 7;
            } else {

                // Decoding starts at index 6, so the last group is whole only when the length is 2
                // more than a multiple of 4. A multiple of 4 gets "00" appended for that.
                if (modifiedResponse.substring(0, 4).equals("0343")) {
                    modifiedResponse = workingData.replaceAll("[\r\n]", "");
                    if (modifiedResponse.length() % 4 == 0) {
                        modifiedResponse = modifiedResponse + "00";
                    }
                    dtcStart = 6;
                } else {
                    // "43" is removed at the start and after each space or line break, then zeros
                    // pad to a multiple of 4. "430133\r430171" becomes "01330171".
                    modifiedResponse = workingData.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (modifiedResponse.length() % 4 == 2) {
                        modifiedResponse = modifiedResponse + "00";

                    } else if (modifiedResponse.length() % 4 == 1) {
                        modifiedResponse = modifiedResponse + "000";

                    } else if (modifiedResponse.length() % 4 == 3) {
                        modifiedResponse = modifiedResponse + "0";
                    }
                    dtcStart = 0;
                }
            }

        }

        // Shared with Command0902, which also writes it. It holds the normalised string before
        // decoding.
        Global.MODIFIED_RESPONSE2 = modifiedResponse;

        // Each 4-character group is one code. The first digit's top bit pair picks P, C, B or U
        // and the next pair gives the second character, so "D123" gives U1123. A final group
        // shorter than 4 characters is not read.
        for (int i = dtcStart; i + 4 <= modifiedResponse.length(); i += 4) {

            // get the first byte to determine the letter
            byte firstDigit = hexStringToByteArray(modifiedResponse.charAt(i));

            // Get the first letter by masking the top 2 bits and get the
            // corresponding letter out of the dtcLetters array
            String dtcString = "" + dtcLetters[(firstDigit & 0xC0) >> 6];

            // Get the second digit by masking the lower 2 bits and add it to
            // dtcString
            dtcString += hexArray[(firstDigit & 0x30) >> 4];

            // read the 2nd byte and add it to dtcString
            dtcString += modifiedResponse.substring(i + 1, i + 4);

             // Decoding stops at the first P0000, U3FFF or U3F00, and groups after it are not
             // read. "FFFF" decodes to U3FFF.
             Log.e("dtc", dtcString);

            // check for non existing codes
            if (dtcString.equals("P0000")) {
                break;
            }

            if (dtcString.equals("U3FFF")) {
                break;
            }

            if (dtcString.equals("U3F00")) {
                break;
            }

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
        // Reads until the '>' prompt or the end of the stream. Spaces are dropped but line breaks
        // are kept for performCalculations.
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
     * Left empty so no byte buffer is built; the codes are parsed from the result text.
     */
    @Override
    protected void fillBuffer() {
    }
}
