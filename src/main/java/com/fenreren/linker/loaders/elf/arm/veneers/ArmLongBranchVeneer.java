package com.fenreren.linker.loaders.elf.arm.veneers;

import elftools.elf.model.ElfSection;

import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.loaders.elf.ElfObjectFile;

/**
 * Entered in ARM state; reaches an ARM target out of branch range.
 */
public class ArmLongBranchVeneer extends Veneer {

    public ArmLongBranchVeneer (ElfObjectFile objectFile, ElfSection section, boolean littleEndian, 
        LinkedTarget target) {
        super (objectFile, section, littleEndian, target);
        armMode = true;
        // pc reads as this instruction's address + 8, so #-4 loads the literal at offset 4; the
        // veneer is 8 bytes.
        armCode = new int [] { 0xE51FF004 }; // ldr pc, [pc, #-4]
    }
}
