package com.fenreren.linker.loaders.elf.arm.veneers;

import elftools.elf.model.ElfSection;

import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.loaders.elf.ElfObjectFile;

/**
 * Entered in ARM state; switches to the Thumb target through bx.
 */
public class ArmToThumbVeneer extends Veneer {

    public ArmToThumbVeneer (ElfObjectFile objectFile, ElfSection section, boolean littleEndian, 
        LinkedTarget target) {
        super (objectFile, section, littleEndian, target);
        armMode = true;
        // The ldr at offset 0 reads pc + 8, the literal at offset 8; bx enters Thumb only if bit 0
        // of that literal is set.
        armCode = new int [] { 0xE59FC000, 0xE12FFF1C }; // ldr ip, [pc, #0]; bx ip
    }
}
