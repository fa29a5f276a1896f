/*
 * Names the ARMv6 variant and keeps every factory of ArmArchitecture unchanged.
 */
package com.fenreren.linker.loaders.elf.arm.architectures;

public class ArmV6Architecture extends ArmArchitecture {

    public String getName () {
        return "armv6";
    }
}
