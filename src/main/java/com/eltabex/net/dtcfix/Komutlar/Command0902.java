/*
 * Turns the reply to request "0902" into readable text. performCalculations strips frame markers
 * and fixed hex runs from the reply text and publishes the remaining hex to
 * Global.MODIFIED_RESPONSE2. It then decodes that hex through convertHexToString and keeps the
 * result in vin, which both result getters return. Because fillBuffer is empty, all work is done
 * on the reply text.
 */
package com.eltabex.net.dtcfix.Komutlar;

import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.PersistentCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query for Vehicle Identification Number
 *
 */
public class Command0902 extends PersistentCommand {

    String vin = "";

    public Command0902() {
        super("0902");
    }

    public Command0902(Command0902 other) {
        super(other);
    }

    @Override
    protected void performCalculations() {

        String workingData = getResult();

        // For replies with ":" line markers, each character before a ":" is removed along with it,
        // and the first 9 characters are skipped. If the decoded text then holds anything but
        // letters, digits or spaces, the raw reply is cleaned again without that skip.
        if ( workingData.contains(":") )
        {
            workingData = workingData.replaceAll(".:","");
            workingData = workingData.substring(9);


            String pattern = "[^a-z0-9 ]";
            Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher m = r.matcher(convertHexToString(workingData));
            if (m.find( )) {
                workingData = getResult();
                workingData = workingData.replaceAll("0:49","");
                workingData = workingData.replaceAll(".:","");
            }
        }

        else
        {
            workingData = getResult();
            workingData = workingData.replaceAll("1449020.","");
        }


        // A trailing "." in these patterns matches any one character, so the character after the
        // run is removed too.
        workingData = workingData.replaceAll("202020202020.","");
        workingData = workingData.replaceAll("FFFFFFFFFFFFFF","");
        workingData = workingData.replaceAll("303030303030","");
        workingData = workingData.replaceAll("555555555555","");
        workingData = workingData.replaceAll("3F3F3F3F3F3F","");
        workingData = workingData.replaceAll("2A2A2A2A2A2A","");
        workingData = workingData.replaceAll("51FFFFFF","");

        Global.MODIFIED_RESPONSE2 = workingData;


        workingData = convertHexToString(workingData);	// is vin ascii
        workingData = workingData.replaceAll("[\\x00-\\x1F]", "");

        vin = workingData;
    }


    @Override
    public String getFormattedResult() {
        return String.valueOf(vin);
    }


    @Override
    public String getName() {
        return AvailableCommandNames.VIN.getValue();
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(vin);
    }

    public String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();

        // Reads two hex digits at a time, so "4142" gives "AB". An odd final digit is ignored, and
        // a non-hex pair throws NumberFormatException.
        for( int i=0; i<hex.length()-1; i+=2 ){

            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);

        }
        return sb.toString();
    }



    @Override
    protected void fillBuffer() {
    }

}
