package com.eltabex.net.dtcfix.Komutlar;

import static org.junit.Assert.assertEquals;

import com.eltabex.net.dtcfix.KomutCanli.TimingAdvanceCommand;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.PersistentCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The decoders log through android.util.Log, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TroubleCodesDecodeTest {

    /** Runs the command on an adapter reply that ends in the '>' prompt; returns its result. */
    private static String decode(ObdCommand cmd, String reply) throws Exception {
        cmd.run(new ByteArrayInputStream(reply.getBytes()), new ByteArrayOutputStream());
        return cmd.getFormattedResult();
    }

    @Test
    public void mode03And07RepliesDecodeUpToTheirTerminators() throws Exception {
        // CAN single frame: "43", count byte, then one code per two bytes.
        assertEquals("P0133\nU0123\n", decode(new TroubleCodes_03(), "43 02 01 33 C1 23\r\r>"));
        // CAN multi-frame: length and "N:" markers dropped; P0000 ends it, so 01 00 is not read.
        assertEquals("P0133\nP0171\nB0123\n", decode(new TroubleCodes_03(),
                "00A\r0: 43 04 01 33 01 71\r1: 81 23 00 00 01 00 00\r\r>"));
        // Older protocols: "43" per line and FF FF (U3FFF) as filler that ends it.
        assertEquals("P0133\n", decode(new TroubleCodes_03(), "43 01 33 FF FF 00 00\r>"));
        // Echo on ("07" before the reply); FF 00 (U3F00) ends it.
        assertEquals("P0133\n", decode(new TroubleCodes_07(), "07\r47 01 01 33 FF 00\r>"));
    }

    @Test
    public void compactRepliesKeepA4300Or4700ThatSpansTwoCodes() throws Exception {
        assertEquals("P0143\nP0012\n", decode(new TroubleCodes_03(), "43 02 01 43 00 12\r>"));
        assertEquals("P0147\nP0012\n", decode(new TroubleCodes_07(), "47 02 01 47 00 12\r>"));
    }

    @Test
    public void multiFrameRepliesWithFiveCodesEndAtTheLastWholeGroup() throws Exception {
        // 12 bytes: the stripped reply leaves "00" (padding) after the fifth code.
        assertEquals("P0133\nP0171\nP0172\nP0173\nP0174\n", decode(new TroubleCodes_07(),
                "00C\r0: 47 05 01 33 01 71\r1: 01 72 01 73 01 74 00\r\r>"));
        assertEquals("P0133\nP0171\nP0172\nP0173\nP0174\n", decode(new TroubleCodes_03(),
                "00C\r0: 43 05 01 33 01 71\r1: 01 72 01 73 01 74 00\r\r>"));
    }

    @Test
    public void moduleRepliesDropTheirHeadersAndStopOrSkipAtEmptyRecords() throws Exception {
        // An empty record ends the BCM and brakes lists; records after it are not read.
        assertEquals("B1123 45\nP0171 24\n", decode(new TroubleCodes_BCM(),
                "54181 91 23 45 00 00 00 00\r54581 01 71 24 00 00 00 00\r"
                        + "54181 00 00 00 00 00 00 00\r54181 01 00 00 00 00 00 00\r>"));
        assertEquals("P0123 45\nU1100 28\n", decode(new TroubleCodes_BRAKES(),
                "54381 01 23 45 67\r54381 D1 00 28 00\r54381 00 00 00 00\r54381 01 00 00 00\r>"));
        // A 7EA negative reply ("C3EA0") ends the transmission list.
        assertEquals("P0700\n", decode(new TroubleCodes_TRANSMISSION(),
                "5E981 07 00 AA 00 00 00 00\r7EA 03 7F A9 78 00 00 00 00\r"
                        + "5EA81 01 23 00 00 00 00 00\r>"));
        // Steering skips an empty record and reads on.
        assertEquals("U0123\nB0100\n", decode(new TroubleCodes_STEERING(),
                "54281 C1 23 45 00 00 00 00\r54281 00 00 00 00 00 00 00\r"
                        + "54281 81 00 12 00 00 00 00\r>"));
    }

    @Test
    public void moduleRepliesStopBeforeAPartialLastRecord() throws Exception {
        assertEquals("P0123 45\n", decode(new TroubleCodes_BRAKES(), "54381 01 23 45 67\r54381 01 71\r>"));
        assertEquals("P0700\n", decode(new TroubleCodes_TRANSMISSION(),
                "5E981 07 00 AA 00 00 00 00\r5E981 01\r>"));
        assertEquals("P0133 45\n", decode(new TroubleCodes_ENGINE(), "5E881 01 33 45 00\r5E881 01 71\r>"));
        assertEquals("B1123 45\n", decode(new TroubleCodes_BCM(), "54181 91 23 45 00 00 00 00\r54181 01 71\r>"));
        assertEquals("U0123\n", decode(new TroubleCodes_STEERING(), "54281 C1 23 45 00 00 00 00\r54281 01\r>"));
        assertEquals("P0133\n", decode(new Command021A90(), "5E881 00 00 00 00 00 00 13 3A AA AA 01\r>"));
    }

    @Test
    public void vinIsReadFromMultiFrameAndSingleLineReplies() throws Exception {
        PersistentCommand.reset();
        assertEquals("1G1JC5444R7252367", decode(new Command0902(),
                "014\r0: 49 02 01 31 47 31\r1: 4A 43 35 34 34 34 52\r"
                        + "2: 37 32 35 32 33 36 37\r\r>"));
        PersistentCommand.reset();
        // FF fill before the VIN is removed.
        assertEquals("1G1JC5444R7252367", decode(new Command0902(),
                "14 49 02 01 FF FF FF FF FF FF FF 31 47 31 4A 43 35 34 34 34 52"
                        + " 37 32 35 32 33 36 37\r>"));
    }

    @Test
    public void timingAdvanceIsShownInDegreesBeforeTopDeadCentre() throws Exception {
        // A = 0x8C: 140 / 2 - 64.
        assertEquals("6.0\u00B0", decode(new TimingAdvanceCommand(), "41 0E 8C\r>"));
    }
}
