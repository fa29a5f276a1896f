/*
 * Runs the example's main with the arguments armv5 and 2 while capturing System.out, then checks
 * the printed architecture line and the BLX relocation line.
 */
package com.fenreren.linker.example;

import static org.junit.Assert.*;

import com.shared.util.ObjectList;
import com.fenreren.linker.loaders.arm.VeneerInserter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ArmLinkExampleTest {

    @Test
    public void linksTheSampleAndPrintsTheVeneeredCall () {
        // The veneer pool is static, so a fresh list keeps veneers from earlier tests out of this
        // link.
        VeneerInserter.veneerPool = new ObjectList ();
        ByteArrayOutputStream printed = new ByteArrayOutputStream ();
        PrintStream console = System.out;
        System.setOut (new PrintStream (printed, true));
        try {
            ArmLinkExample.main (new String [] { "armv5", "2" });
        } finally {
            // Restoring the console in finally keeps later output visible even if main throws.
            System.setOut (console);
        }
        List <String> lines = Arrays.asList (printed.toString ().split ("\\R"));
        assertTrue (lines.contains ("architecture: armv5"));
        // eb000002 is a BL from 0x8004: 0x8004 + 8 + 2 * 4 reaches the veneer at 0x8014.
        assertTrue (lines.contains ("text BlxRelocation offset 0x4 against __ArmToThumbVeneer_14: eb000002"));
    }
}
