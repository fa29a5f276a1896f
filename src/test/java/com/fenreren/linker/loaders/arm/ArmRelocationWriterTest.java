/*
 * Tests how ARM relocations are written into the linked sample's text section. It covers each
 * type's field encoding and the errors for out-of-range, misaligned, non-Thumb, unencodable and
 * unsupported cases. It also covers discarded targets and Thumb branches, including CBZ. Before
 * each test the static veneer pools are emptied and the sample is linked fresh, so write can patch
 * text at known addresses and read the result back.
 */
package com.fenreren.linker.loaders.arm;

import static org.junit.Assert.*;

import elftools.elf.loader.arm.relocation.kinds.NoneRelocation;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationEntryAddend;
import elftools.elf.model.RelocationSection;
import elftools.elf.relocation.target.RelocationType;
import elftools.elf.relocation.target.arm.types.Abs12Relocation;
import elftools.elf.relocation.target.arm.types.AluPcRelocation;
import elftools.elf.relocation.target.arm.types.GotRelocation;
import elftools.elf.relocation.target.arm.types.High16Relocation;
import elftools.elf.relocation.target.arm.types.Jump24Relocation;
import elftools.elf.relocation.target.arm.types.Low16Relocation;
import elftools.elf.relocation.target.arm.types.Rel31Relocation;
import elftools.elf.relocation.target.arm.types.ThumbJump11Relocation;
import elftools.elf.relocation.target.arm.types.ThumbJump6Relocation;
import elftools.elf.relocation.target.arm.types.Word32Relocation;

import com.shared.util.ByteArrays;
import com.fenreren.linker.errors.LinkerException;
import com.fenreren.linker.example.ArmLinkExample;

import org.junit.Before;
import org.junit.Test;

/**
 * On the sample linked for ARMv7: main at 0x8000, thumb_fn at 0x800c (Thumb), table at 0x8014.
 */
public class ArmRelocationWriterTest {

    ArmLinkExample example;

    @Before
    public void link () {
        new VeneerInserterTest ().emptyPools ();
        example = new ArmLinkExample ("armv7", 10);
        example.link ();
    }

    /** Writes one relocation at a text offset holding the given instruction, and reads it back. */
    int write (int instruction, RelocationType type, ElfSymbol symbol, int offset, int addend) {
        // The instruction is stored little-endian first, so the resolver patches its fields in
        // place.
        ByteArrays.writeInt (example.text.data, offset, true, instruction);
        RelocationSection relocations = new RelocationSection ();
        relocations.targetSection = example.text;
        relocations.entries = new RelocationEntry [] { 
            new RelocationEntryAddend (offset, symbol, new NoneRelocation (), type, addend) };
        example.loader.newRelocationResolution ().resolve (example.context, 0, 0, relocations);
        return ByteArrays.readInt (example.text.data, offset, true);
    }

    String failure (int instruction, RelocationType type, ElfSymbol symbol, int offset, int addend) {
        return assertThrows (LinkerException.class, 
            () -> write (instruction, type, symbol, offset, addend)).getMessage ();
    }

    @Test
    public void eachTypeWritesItsField () {
        // For Jump24, (0x8014 - 8 - 0x8000) / 4 = 3 goes into the low 24 bits.
        assertEquals (0xEA000003, write (0xEA000000, new Jump24Relocation (), example.table, 0, -8));
        // For Word32, thumb_fn's 0x800c plus the Thumb bit gives 0x800D.
        assertEquals (0x800D, write (0, new Word32Relocation (), example.thumbFunction, 0, 0));
        // MOVW takes the low half, 0x8014, split into imm4 8 and imm12 0x014.
        assertEquals (0xE3080014, write (0xE3000000, new Low16Relocation (), example.table, 0, 0));
        // MOVT takes (0x8014 + 0x12340000) >> 16 = 0x1234, split into imm4 1 and imm12 0x234.
        assertEquals (0xE3410234, write (0xE3400000, new High16Relocation (), example.table, 0, 0x12340000));
        // Rel31 at place 0x8004 writes 0x8014 - 0x8004 = 0x10 and keeps bit 31.
        assertEquals (0x80000010, write (0x80000000, new Rel31Relocation (), example.table, 4, 0));
        // The value 0x8014 + 0x100 - 0x8000 = 0x114 is positive, so SUB becomes ADD and 0x114 is
        // encoded as 0x45 rotated, which is the field 0xF45.
        assertEquals (0xE28F0F45, write (0xE24F0000, new AluPcRelocation (), example.table, 0, 0x100));
    }

    @Test
    public void unwritableRelocationsThrow () {
        // An offset of 0x2000014 lies beyond the ±32 MB reach of a 24-bit ARM branch.
        assertEquals ("relocation out of range: offset 0x0 against table", 
            failure (0xEA000000, new Jump24Relocation (), example.table, 0, 0x2000000));
        // A magnitude of 0x1000 exceeds the 12-bit maximum of 0xFFF.
        assertEquals ("relocation out of range: offset 0x0 against table", 
            failure (0xE5900000, new Abs12Relocation (), example.table, 0, -0x9014)); // -0x1000
        // thumb_fn resolves with its Thumb bit set, as the Word32 case shows, so an ARM branch to
        // it is misaligned.
        assertEquals ("target not aligned to 4 bytes: offset 0x0 against thumb_fn", 
            failure (0xEA000000, new Jump24Relocation (), example.thumbFunction, 0, -8));
        // A Thumb branch to the ARM function main is refused.
        assertEquals ("target is not Thumb code: offset 0x0 against main", 
            failure (0xE000, new ThumbJump11Relocation (), example.main, 0, -4));
        // The value 0x8014 + 0xED - 0x8000 = 0x101 spans nine significant bits, which no rotated
        // 8-bit immediate can hold.
        assertEquals ("immediate 0x101 cannot be encoded: offset 0x0 against table", 
            failure (0xE28F0000, new AluPcRelocation (), example.table, 0, 0xED));
        assertEquals ("unsupported relocation GotRelocation against table", 
            failure (0, new GotRelocation (), example.table, 0, 0));
    }

    @Test
    public void discardedTargetGivesZeroOrNoOffset () {
        // Once table's definition is discarded, Word32 writes 0 and Jump24 writes a zero offset
        // but keeps its EA opcode byte.
        example.linker.discard (example.file.resolve (example.table).target);
        assertEquals (0, write (0x1234, new Word32Relocation (), example.table, 0, 0));
        assertEquals (0xEA000000, write (0xEAFFFFFF, new Jump24Relocation (), example.table, 0, 0));
    }

    @Test
    public void thumbBlxFromAHalfwordAddressTakesTheAlignedPc () {
        // The sample's Thumb BL at 0x800e calls ARM main at 0x8000: blx to Align(0x8012, 4) - 16.
        assertEquals (0xEFF8F7FF, ByteArrays.readInt (example.text.data, 14, true));
    }

    @Test
    public void cbzBranchesForwardOnly () {
        // At offset 12, 0x8014 - 4 - 0x800c = 4; halved, this gives 2 in the imm5 field at bit 3,
        // so the result is 0xB110.
        assertEquals (0xB110, write (0xB100, new ThumbJump6Relocation (), example.table, 12, -4) & 0xFFFF);
        // From 0x800e, main lies behind the instruction, at 0x8000 - 4 - 0x800e = -0x12, and CBZ
        // only reaches forward.
        assertEquals ("relocation out of range: offset 0xe against main", 
            failure (0xB100, new ThumbJump6Relocation (), example.main, 14, -4));
    }
}
