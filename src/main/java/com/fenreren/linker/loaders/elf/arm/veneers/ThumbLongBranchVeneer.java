package com.fenreren.linker.loaders.elf.arm.veneers;

import elftools.elf.model.ElfSection;

import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.loaders.elf.ElfObjectFile;

/**
 * Entered in Thumb state; reaches a Thumb target out of BL range.
 */
public class ThumbLongBranchVeneer extends Veneer {

    public ThumbLongBranchVeneer (ElfObjectFile objectFile, ElfSection section, boolean littleEndian, 
        LinkedTarget target) {
        super (objectFile, section, littleEndian, target);
        armMode = false;
        // bx pc goes to offset 4 in ARM state, so the veneer must start 4-aligned; the nop fills
        // offset 2.
        thumbCode = new int [] { 0x4778, 0x46C0 }; // bx pc; nop
        // The ldr at offset 4 reads offset 12, the literal.
        armCode = new int [] { 0xE59FC000, 0xE12FFF1C }; // ldr ip, [pc, #0]; bx ip
    }
}
