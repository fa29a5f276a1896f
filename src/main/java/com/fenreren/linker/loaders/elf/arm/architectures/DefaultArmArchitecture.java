/*
 * Names the generic ARM variant and keeps every factory of ArmArchitecture unchanged.
 */
package com.fenreren.linker.loaders.elf.arm.architectures;

public class DefaultArmArchitecture extends ArmArchitecture {

    public String getName () {
        return "arm";
    }
}
