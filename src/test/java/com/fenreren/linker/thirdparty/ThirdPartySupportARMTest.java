/*
 * Tests how names ending in $$Base and $$Limit resolve against the linked sample. Base gives a
 * region's start, Limit gives its end, and unknown or unsuffixed names give null. With a symbol
 * prefix set, certain internal prefixes and an inner $$ are refused.
 */
package com.fenreren.linker.thirdparty;

import static org.junit.Assert.*;

import com.fenreren.linker.example.ArmLinkExample;
import com.fenreren.linker.loaders.arm.VeneerInserterTest;

import org.junit.Before;
import org.junit.Test;

public class ThirdPartySupportARMTest {

    @Before
    public void emptyPools () {
        new VeneerInserterTest ().emptyPools ();
    }

    @Test
    public void baseAndLimitGiveTheStartAndEndOfARegion () {
        ArmLinkExample example = new ArmLinkExample ("armv7", 10);
        example.link ();
        assertEquals (0x8014, example.resolve ("table$$Base").getAddress ().intValue ());
        // table is 4 bytes long, so Limit is 0x8014 + 4 = 0x8018.
        assertEquals (0x8018, example.resolve ("table$$Limit").getAddress ().intValue ());
        assertNull (example.resolve ("nothing$$Base"));
        assertNull (example.resolve ("table"));
    }

    @Test
    public void internalPrefixesAndAnInnerDoubleDollarGiveNull () {
        ArmLinkExample example = new ArmLinkExample ("armv7", 10);
        example.options.symbolPrefix = "_";
        example.link ();
        Object table = example.linker.symbolTable.lookup ("table".toCharArray (), 0, 5);
        // Each name is defined as an alias of table, so only the name itself decides the outcome.
        for (String name : new String [] { "___icetea__t", "___is2t_t", "a$$b", "__is2t_t" }) {
            example.linker.symbolTable.define (name.toCharArray (), table);
        }
        // With prefix _, names beginning ___icetea__ or ___is2t_, or holding $$ inside the base
        // name, give null, while __is2t_t resolves.
        assertNull (example.resolve ("___icetea__t$$Base"));
        assertNull (example.resolve ("___is2t_t$$Limit"));
        assertNull (example.resolve ("a$$b$$Base"));
        assertSame (table, example.resolve ("__is2t_t$$Base"));
        example.options.symbolPrefix = null;
        // Clearing the prefix makes __is2t_t$$Base give null as well.
        assertNull (example.resolve ("__is2t_t$$Base"));
    }
}
