package com.fenreren.linker.loaders.elf.arm.veneers;

import elftools.elf.loader.arm.relocation.kinds.Abs32Relocation;
import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationSection;
import elftools.elf.relocation.target.arm.types.Word32Relocation;

import com.shared.util.ByteArrays;
import com.shared.util.SymbolContext;
import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.loaders.elf.ElfObjectFile;
import com.fenreren.linker.loaders.elf.RelocationSymbol;

/**
 * A stub of code appended to a section that reaches its target through a literal word, which an
 * R_ARM_ABS32 relocation fills with the target's address.
 */
public abstract class Veneer {

    public ElfSymbol symbol;

    public LinkedTarget target;

    /** True when the veneer is entered in ARM state. */
    public boolean armMode;

    public ElfObjectFile objectFile;

    ElfSection section;

    /**
     * The section-relative start, set through setOffset before symbols or relocations, which
     * derive the name, value and place from it.
     */
    int offset;

    /** The Thumb halfwords, then the ARM words, that come before the literal word. */
    int [] thumbCode = {};

    int [] armCode = {};

    public Veneer (ElfObjectFile objectFile, ElfSection section, boolean littleEndian, 
        LinkedTarget target) {
        this.objectFile = objectFile;
        this.section = section;
        this.target = target;
    }

    public void setOffset (int offset) {
        this.offset = offset;
    }

    public byte [] encode (boolean littleEndian) {
        // The last 4 bytes stay zero for the literal that the relocation fills.
        byte [] bytes = new byte [literalOffset () + 4];
        for (int index = 0; index < thumbCode.length; index++) {
            ByteArrays.writeShort (bytes, 2 * index, littleEndian, thumbCode [index]);
        }
        for (int index = 0; index < armCode.length; index++) {
            // ARM words start after all Thumb halfwords: at offset 4 when there are two halfwords.
            ByteArrays.writeInt (
                bytes, 2 * thumbCode.length + 4 * index, littleEndian, armCode [index]);
        }
        return bytes;
    }

    /**
     * One local function symbol at the veneer's offset, odd when it is entered in Thumb state.
     */
    public ElfSymbol [] symbols (ElfObjectFile objectFile, SymbolContext context) {
        // Each call replaces the symbol field, which the example prints later.
        symbol = new ElfSymbol ();
        symbol.name = context.intern (name ());
        // Bit 0 set marks a Thumb entry, as ARM ELF does for Thumb function symbols.
        symbol.value = armMode ? offset : offset | 1;
        // The size covers the literal: 16 bytes for ThumbLongBranchVeneer.
        symbol.size = literalOffset () + 4;
        symbol.info = 2; // STB_LOCAL, STT_FUNC
        symbol.section = section;
        return new ElfSymbol [] { symbol };
    }

    /**
     * The R_ARM_ABS32 of the literal word, against an undefined symbol bound to the target.
     */
    public RelocationEntry [] relocations (RelocationSection relocations) {
        ElfSymbol literal = new ElfSymbol ();
        // This has the same name as the veneer symbol but is a distinct undefined symbol bound
        // straight to the target, so the literal gets the target's address.
        literal.name = name ();
        objectFile.bind (literal, new RelocationSymbol (literal, target));
        // The literal's place relative to the section, for example 0x20 + 8 for an
        // ArmToThumbVeneer at 0x20.
        return new RelocationEntry [] { new RelocationEntry (offset + literalOffset (), 
            literal, new Abs32Relocation (), new Word32Relocation ()) };
    }

    private char [] name () {
        // For example, "__ArmToThumbVeneer_1c" at offset 0x1c; two veneers of one class at one
        // offset share a name.
        return ("__" + getClass ().getSimpleName () + "_" + Integer.toHexString (offset))
            .toCharArray ();
    }

    private int literalOffset () {
        return 2 * thumbCode.length + 4 * armCode.length;
    }
}
