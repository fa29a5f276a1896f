/*
 * Base for relocation writers: resolve fills the public fields and then calls applyRelocation.
 * Subclasses read and write the section bytes through the helpers, all little-endian, and take
 * symbol addresses from the context.
 */
package com.fenreren.linker.loaders.elf;

import elftools.elf.model.ElfSymbol;
import elftools.elf.model.RelocationEntry;
import elftools.elf.relocation.target.RelocationType;

import com.shared.util.ByteArrays;
import com.fenreren.linker.Linker;
import com.fenreren.linker.LinkerContext;

/**
 * Patches one relocation into the bytes of its section (little-endian).
 */
public abstract class RelocationWriter {

    public LinkerContext linkerContext;

    /** The patched section's index in the context. */
    public int sectionIndex;

    /** The object file's index in the context. */
    public int baseIndex;

    public byte [] data;

    public abstract void applyRelocation (RelocationEntry relocation);

    protected Linker linker () {
        return linkerContext.linker;
    }

    protected int getSymbolAddress (ElfSymbol symbol) {
        // Looks the symbol up across all files of the context; if no file binds it, the null
        // result leads to a NullPointerException.
        return linkerContext.getRelocationSymbol (symbol).target.getAddress ().intValue ();
    }

    protected int u2 (int offset) {
        return ByteArrays.readShort (data, offset, true);
    }

    protected int u4 (int offset) {
        return ByteArrays.readInt (data, offset, true);
    }

    protected void writeU1 (int offset, int value) {
        // Keeps only the low eight bits of value.
        data [offset] = (byte) value;
    }

    protected void writeU2 (int offset, int value) {
        ByteArrays.writeShort (data, offset, true, value);
    }

    protected void writeU4 (int offset, int value) {
        ByteArrays.writeInt (data, offset, true, value);
    }

    protected void replaceU2 (RelocationType type, int mask, int value) {
        replaceU2 (type, 0, mask, value);
    }

    /**
     * Keeps the bits outside the mask and puts the value's bits inside it.
     */
    protected void replaceU2 (RelocationType type, int byteOffset, int mask, int value) {
        // byteOffset lets a caller reach a later halfword of the same relocation location, for
        // example 2 for the second halfword.
        int offset = type.location.offset + byteOffset;
        // & binds tighter than |, so this is (old & ~mask) | (value & mask): old 0xF000, mask
        // 0x07FF, value 0x1234 gives 0xF000 | 0x0234 = 0xF234.
        writeU2 (offset, u2 (offset) & ~mask | value & mask);
    }

    protected void replaceU4 (RelocationType type, int mask, int value) {
        int offset = type.location.offset;
        writeU4 (offset, u4 (offset) & ~mask | value & mask);
    }
}
