package com.fenreren.linker.loaders.elf.arm.veneers;

import elftools.elf.model.ElfSection;

import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.loaders.elf.ElfObjectFile;

/**
 * Entered in Thumb state; switches to ARM and loads the ARM target.
 */
public class ThumbToArmVeneer extends Veneer {

    public ThumbToArmVeneer (ElfObjectFile objectFile, ElfSection section, boolean littleEndian, 
        LinkedTarget target) {
        super (objectFile, section, littleEndian, target);
        armMode = false;
        thumbCode = new int [] { 0x4778, 0x46C0 }; // bx pc; nop
        // This runs at offset 4 and reads 4 + 8 - 4 = 8, the literal.
        armCode = new int [] { 0xE51FF004 }; // ldr pc, [pc, #-4]
    }
}
