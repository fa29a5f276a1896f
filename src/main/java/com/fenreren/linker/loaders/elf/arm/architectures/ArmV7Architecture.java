/*
 * Names the ARMv7 variant and keeps every factory of ArmArchitecture unchanged.
 */
package com.fenreren.linker.loaders.elf.arm.architectures;

public class ArmV7Architecture extends ArmArchitecture {

    public String getName () {
        return "armv7";
    }
}
