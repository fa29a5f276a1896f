/*
 * Adapts the generic ELF library loader to ARM by choosing one ARM architecture helper and
 * delegating relocation resolution, relaxation, ELF loading and extra generators to it. The helper
 * is picked lazily from the configured architecture name and cached, so every later factory call
 * uses the same one. While output is built, the two copy methods carry the header flags, attribute
 * sections, an architecture marker symbol, mapping symbols and the Thumb bit of replaced functions
 * into the output unit. Symbol table entries are written through ThumbSymbolInserter, which sets
 * the Thumb bit on global functions.
 */
package com.fenreren.linker.loaders;

import elftools.elf.loader.ElfLoader;
import elftools.elf.loader.arm.ArmElfConstants;
import elftools.elf.loader.arm.ArmElfLoader;
import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.ElfUnit;
import elftools.elf.model.SymbolTableSection;
import elftools.elf.model.TargetSpecificSection;
import elftools.elf.output.OutputElfUnit;

import com.shared.util.CharArrays;
import com.fenreren.linker.Linker;
import com.fenreren.linker.LinkerOptions;
import com.fenreren.linker.errors.LinkerException;
import com.fenreren.linker.relax.RelaxGenerator;
import com.fenreren.linker.loaders.elf.ElfObjectFile;
import com.fenreren.linker.loaders.elf.LinkGenerator;
import com.fenreren.linker.loaders.elf.RelocationResolution;
import com.fenreren.linker.loaders.elf.arm.architectures.ArmArchitecture;
import com.fenreren.linker.loaders.elf.arm.architectures.ArmV5Architecture;
import com.fenreren.linker.loaders.elf.arm.architectures.ArmV6Architecture;
import com.fenreren.linker.loaders.elf.arm.architectures.ArmV7Architecture;
import com.fenreren.linker.loaders.elf.arm.architectures.DefaultArmArchitecture;
import com.fenreren.support.Assert;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Link of Elf files for the ARM architecture.
 */
public class LibraryLoaderElfArm extends LibraryLoaderElf {

    /**
     * Checked in insertion order by selectLoader; the first whose name matches wins, so an earlier
     * entry shadows a later one with the same name.
     */
    Collection <ArmArchitecture> candidateLoaders = 
        new ArrayList <ArmArchitecture> ();

    /**
     * Null until the first selectLoader call; after that it stays fixed for the life of this
     * loader, even if the options change later.
     */
    ArmArchitecture selectedLoader;

    public LibraryLoaderElfArm () {
        candidateLoaders.add (new DefaultArmArchitecture ());
        candidateLoaders.add (new ArmV5Architecture ());
        candidateLoaders.add (new ArmV6Architecture ());
        candidateLoaders.add (new ArmV7Architecture ());
    }

    public boolean supportsFullLink () {
        return true;
    }

    public RelocationResolution newRelocationResolution () {
        return selectLoader ().newRelocationResolution ();
    }

    public RelaxGenerator newRelaxGenerator () {
        return selectLoader ().newRelaxGenerator (environment.target);
    }

    /**
     * The ARM ELF loader is named after the selected helper, so creating it also triggers
     * selection.
     */
    public ElfLoader newElfLoader () {
        ArmArchitecture loader = selectLoader ();
        return new ArmElfLoader (
            loader.getName (), environment.target, environment.errors);
    }

    /**
     * Maps generic relocation codes to this target's codes: 0 to 0, 1 to 2, 2 to 3, and anything
     * else to -1; getGenericRelocationCode is its exact inverse, so specific 3 maps back to
     * generic 2.
     */
    public int getSpecificRelocationCode (int genericCode) {
        switch (genericCode) {
          case 0:
              return 0;
          case 1:
              return 2;
          case 2:
              return 3;
          default:
              return -1;
        }
    }

    /**
     * Specific code 1 and every other unmapped value give -1, the same sentinel as the forward
     * mapping.
     */
    public int getGenericRelocationCode (int specificCode) {
        if (specificCode == 0) {
            return 0;
        }
        if (specificCode == 2) {
            return 1;
        }
        if (specificCode == 3) {
            return 2;
        }
        return -1;
    }

    /**
     * With no architecture option, or when no candidate's name equals it ignoring case, a new
     * DefaultArmArchitecture is cached rather than the instance held in candidateLoaders.
     */
    protected ArmArchitecture selectLoader () {
        if (selectedLoader != null) {
            return selectedLoader;
        }
        LinkerOptions targetConfig = environment.getOptions ();
        String arch = targetConfig.architecture;
        if (arch == null) {
            selectedLoader = new DefaultArmArchitecture ();
            return selectedLoader;
        }
        for (ArmArchitecture loader : candidateLoaders) {
            String loaderArch = loader.getName ();
            if (arch.equalsIgnoreCase (loaderArch)) {
                selectedLoader = loader;
                return loader;
            }
        }
        selectedLoader = new DefaultArmArchitecture ();
        return selectedLoader;
    }

    /**
     * A flags mismatch is only reported when checkFlags is set, and the input flags are copied
     * into the output header either way, so each call overwrites dest.header.flags.
     */
    public void copyArchitectureData (
        ElfObjectFile gen, OutputElfUnit dest) {
        ElfUnit header = gen.unit;
        int flags = header.flags;
        LinkerOptions config = environment.getOptions ();
        if (config.checkFlags) {
            if (flags != config.expectedFlags) {
                environment.errors.report (gen.getLocation (),
                    new LinkerException ().flagsMismatch (
                        flags, config.expectedFlags));
            }
        }
        dest.header.flags = flags;
        // Sections are scanned from last to first; ARM attribute sections are added to the output,
        // and each symbol table contributes at most one architecture marker symbol.
        ElfSection [] sections = header.sections;
        int sectionIndex = sections.length;
        while (--sectionIndex >= 0) {
            ElfSection section = sections [sectionIndex];
            if (section instanceof TargetSpecificSection) {
                TargetSpecificSection sect = (TargetSpecificSection) section;
                if (sect.type == 1879048195) { // SHT_ARM_ATTRIBUTES
                    dest.addSection (sect);
                }
            } else if (section instanceof SymbolTableSection) {
                SymbolTableSection symTab = (SymbolTableSection) section;
                ElfSymbol [] symbols = symTab.symbols;
                int symIndex = symbols.length;
                // Stops above index 0, the reserved null symbol of an ELF symbol table; scanning
                // downward copies the highest-indexed matching symbol and then breaks.
                while (--symIndex > 0) {
                    ElfSymbol symbol = symbols [symIndex];
                    if (CharArrays.contentEquals (symbol.name,
                        ArmElfConstants.ARCHITECTURE_SYMBOL)) {
                        dest.addSymbol (symbol);
                        break;
                    }
                }
            }
        }
    }

    /**
     * When a symbol is replaced by another definition, carries the mapping symbols of the
     * original's section and the original's Thumb bit over to the replacement.
     */
    public void copyArchitectureData (ElfObjectFile sourceUnit, 
        OutputElfUnit output, ElfSymbol original, ElfSymbol replacement) {
        ElfSection origSection = original.section;
        if (origSection != null) {
            ElfSection destSection = replacement.section;
            Assert.check (destSection != null);
            // Local symbols precede global ones in an ELF symbol table, so the scan from index 1
            // stops at the first non-local entry.
            SymbolTableSection table = sourceUnit.getSymbolTable ();
            if (table != null) {
                ElfSymbol [] symbols = table.symbols;
                int symIndex = 0;
                while (++symIndex < symbols.length) {
                    ElfSymbol symbol = symbols [symIndex];
                    if (!symbol.isLocal ()) {
                        break;
                    }
                    if (symbol.section == origSection) {
                        char [] name = symbol.name;
                        // Names of at least two characters starting with '$', such as $t, are
                        // copied and retargeted to the replacement's section.
                        if (name.length >= 2) {
                            if (name [0] == '$') {
                                ElfSymbol newSym = symbol.copy ();
                                newSym.setSection (destSection);
                                output.addSymbol (newSym);
                            }
                        }
                    }
                }
            }
        }
        // Bit 0 of a function address marks Thumb code: an original at 0x8001 turns a replacement
        // at 0x9000 into 0x9001, while an even original requires an even replacement, checked by
        // assertion.
        if (original.isFunction ()) {
            Assert.check (replacement.isFunction ());
            if ((original.value & 1) != 0) {
                replacement.value |= 1; // Keep the Thumb bit.
            } else {
                Assert.check ((replacement.value & 1) == 0);
            }
        }
    }

    /**
     * Symbol table entries for ARM output go through ThumbSymbolInserter.
     */
    protected LinkGenerator createBaseLoader (Linker linker) {
        return new ThumbSymbolInserter (linker);
    }

    /**
     * The superclass gets the first chance to supply the requested service; only when it returns
     * null is the selected architecture helper asked.
     */
    @Override
    public Object newGenerator (Class requestedService) {
        Object service = super.newGenerator (requestedService);
        if (service != null) {
            return service;
        }
        return selectLoader ().newGenerator (requestedService);
    }
}
