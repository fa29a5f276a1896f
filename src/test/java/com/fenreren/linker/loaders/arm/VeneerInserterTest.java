/*
 * Tests how the veneer inserter handles ARM/Thumb interworking and long branches on the linked
 * sample. Its pools are static, so emptyPools, which other test classes also call, replaces all
 * four before each test. word and halfword read little-endian values from text. Before ARMv5T,
 * calls go through ARM-to-Thumb and Thumb-to-ARM veneers appended after the 20 bytes of code. From
 * ARMv5T they become BLX with no veneers. Two out-of-range calls share one long-branch veneer.
 */
package com.fenreren.linker.loaders.arm;

import static com.fenreren.linker.example.ArmLinkExample.GLOBAL_FUNCTION;
import static org.junit.Assert.*;

import elftools.elf.loader.arm.relocation.kinds.ArmCallRelocation;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationEntryAddend;
import elftools.elf.model.Segment;
import elftools.elf.relocation.target.arm.types.BlxRelocation;

import com.shared.util.ByteArrays;
import com.shared.util.ObjectList;
import com.shared.util.ObjectMap;
import com.fenreren.linker.example.ArmLinkExample;
import com.fenreren.linker.loaders.elf.RelocationSymbol;
import com.fenreren.linker.loaders.elf.SymbolDefinition;
import com.fenreren.linker.loaders.elf.arm.veneers.ArmLongBranchVeneer;
import com.fenreren.linker.loaders.elf.arm.veneers.ArmToThumbVeneer;
import com.fenreren.linker.loaders.elf.arm.veneers.ThumbToArmVeneer;

import org.junit.Before;
import org.junit.Test;

public class VeneerInserterTest {

    @Before
    public void emptyPools () {
        VeneerInserter.veneerPool = new ObjectList ();
        VeneerInserter.symbolVeneers = new ObjectMap ();
        VeneerInserter.veneerOwners = new ObjectMap ();
        VeneerInserter.veneerTargets = new ObjectMap ();
    }

    static int word (ArmLinkExample example, int offset) {
        return ByteArrays.readInt (example.text.data, offset, true);
    }

    static int halfword (ArmLinkExample example, int offset) {
        return ByteArrays.readShort (example.text.data, offset, true);
    }

    @Test
    public void interworkingBeforeArmV5TGoesThroughVeneers () {
        ArmLinkExample example = new ArmLinkExample ("armv5", 2); // ARMv4T
        example.link ();
        // There is one veneer per direction: the ARM call to thumb_fn and the Thumb call to main.
        assertEquals (2, VeneerInserter.veneerPool.size ());
        assertTrue (VeneerInserter.veneerPool.elements [0] instanceof ArmToThumbVeneer);
        assertTrue (VeneerInserter.veneerPool.elements [1] instanceof ThumbToArmVeneer);
        // 0x8014 is the first veneer, placed right after the 20-byte code.
        assertEquals (0xEB000002, word (example, 4)); // bl 0x8014
        // ldr r12, [pc, #0] at offset 20 reads offset 20 + 8 = 28, where thumb_fn's address is
        // stored.
        assertEquals (0xE59FC000, word (example, 20));
        assertEquals (0x800D, word (example, 28)); // thumb_fn, Thumb bit set
        assertEquals (0xF807, halfword (example, 16)); // bl 0x8020
        // 0x4778 is bx pc, which switches the Thumb-to-ARM veneer into ARM state.
        assertEquals (0x4778, halfword (example, 32));
        assertEquals (0x8000, word (example, 40)); // main
    }

    @Test
    public void interworkingFromArmV5TBecomesBlx () {
        for (int cpuArch : new int [] { 3, 14 }) { // ARMv5T, ARMv8-A
            emptyPools ();
            ArmLinkExample example = new ArmLinkExample ("armv5", cpuArch);
            example.link ();
            assertEquals (0, VeneerInserter.veneerPool.size ());
            assertEquals (0xFA000000, word (example, 4)); // blx thumb_fn
            // The Thumb call to ARM becomes BLX, whose top bits read 11101.
            assertEquals (0xE800, halfword (example, 16) & 0xF800); // Thumb BLX
            // Without veneers the text stays at its 20 bytes.
            assertEquals (20, example.text.data.length);
        }
    }

    @Test
    public void thumbCallToThumbCodeGetsTheBlBits () {
        ArmLinkExample example = new ArmLinkExample ("armv7", 10);
        // The Thumb call is retargeted at thumb_fn and given a BLX prefix, 0xE800, so the test can
        // check that a Thumb-to-Thumb call is turned back into BL.
        example.textRelocations.entries [1].symbol = example.thumbFunction;
        ByteArrays.writeShort (example.text.data, 16, true, 0xE800);
        example.link ();
        assertEquals (0xF800, halfword (example, 16) & 0xF800);
        assertEquals (0, VeneerInserter.veneerPool.size ());
    }

    @Test
    public void branchesOutOfReachShareOneLongBranchVeneer () {
        ArmLinkExample example = new ArmLinkExample ("armv5", 2);
        // far is bound to a segment at 0x4000000, beyond a 24-bit ARM branch's ±32 MB reach from
        // 0x8000.
        ElfSymbol far = example.symbol ("far", GLOBAL_FUNCTION, null, 0, 4);
        Segment farAway = new Segment ();
        farAway.address = 0x4000000;
        example.file.bind (far, new RelocationSymbol (far, new SymbolDefinition (example.file, far, farAway)));
        // Two calls to far, at offsets 0 and 4, let the test check that the veneer is shared.
        example.textRelocations.entries = new RelocationEntry [] { 
            example.textRelocations.entries [0], 
            new RelocationEntryAddend (0, far, new ArmCallRelocation (), new BlxRelocation (), -8) };
        example.textRelocations.entries [0].symbol = far;
        // Offset 0 becomes a BL, so both entries are ARM calls.
        ByteArrays.writeInt (example.text.data, 0, true, 0xEB000000);
        example.link ();
        // Both calls share one long-branch veneer, whose symbol replaces far in each entry.
        assertEquals (1, VeneerInserter.veneerPool.size ());
        ArmLongBranchVeneer veneer = (ArmLongBranchVeneer) VeneerInserter.veneerPool.elements [0];
        assertSame (veneer.symbol, example.textRelocations.entries [0].symbol);
        assertSame (veneer.symbol, example.textRelocations.entries [1].symbol);
        assertEquals (0xEB000002, word (example, 4)); // bl 0x8014
        // From offset 0 the same target needs an offset of 3: 0x8000 + 8 + 12 = 0x8014.
        assertEquals (0xEB000003, word (example, 0)); // bl 0x8014
        // ldr pc, [pc, #-4] at 0x8014 loads the word at 0x801c - 4 = 0x8018, which is offset 24.
        assertEquals (0xE51FF004, word (example, 20));
        assertEquals (0x4000000, word (example, 24));
    }
}
