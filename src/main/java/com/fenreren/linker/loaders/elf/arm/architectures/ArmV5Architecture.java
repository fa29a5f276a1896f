/*
 * Names the ARMv5 variant and keeps every factory of ArmArchitecture unchanged.
 */
package com.fenreren.linker.loaders.elf.arm.architectures;

public class ArmV5Architecture extends ArmArchitecture {

    public String getName () {
        return "armv5";
    }
}
