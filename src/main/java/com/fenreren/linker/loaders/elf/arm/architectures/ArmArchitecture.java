/*
 * Base for the ARM architecture variants, which differ only in their names. Each one gets the same
 * factories: a relocation resolver that makes an ArmRelocationWriter per relocation, a new
 * VeneerInserter as the relax generator on each call, and ThirdPartySupportARM as the one extra
 * service.
 */
package com.fenreren.linker.loaders.elf.arm.architectures;

import com.shared.util.SymbolContext;
import com.fenreren.linker.loaders.arm.ArmRelocationWriter;
import com.fenreren.linker.loaders.arm.VeneerInserter;
import com.fenreren.linker.loaders.elf.RelocationResolution;
import com.fenreren.linker.loaders.elf.RelocationWriter;
import com.fenreren.linker.relax.RelaxGenerator;
import com.fenreren.linker.thirdparty.ThirdPartySupport;
import com.fenreren.linker.thirdparty.ThirdPartySupportARM;

public abstract class ArmArchitecture {

    public abstract String getName ();

    public RelocationResolution newRelocationResolution () {
        return new RelocationResolution () {
            // The symbol name that the resolver passes in goes straight to the writer.
            public RelocationWriter newRelocationWriter (String symbolName) {
                return new ArmRelocationWriter (symbolName);
            }
        };
    }

    public RelaxGenerator newRelaxGenerator (SymbolContext context) {
        return new VeneerInserter (context);
    }

    public Object newGenerator (Class requestedService) {
        if (requestedService == ThirdPartySupport.class) {
            return new ThirdPartySupportARM ();
        }
        // Any other service gets null.
        return null;
    }
}
