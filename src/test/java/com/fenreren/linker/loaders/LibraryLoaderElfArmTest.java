/*
 * Tests the ARM ELF library loader. It covers how the loader picks and keeps an architecture, how
 * it maps relocation codes between generic and ARM numbering, and how it copies architecture
 * symbols, flags and mapping symbols into the output. It also covers which generators the loader
 * hands out and which functions get the Thumb bit. Before each test the static veneer pools are
 * emptied. The loader helper builds a loader from a fresh LinkerContext, and chosen reads back the
 * architecture that the ELF loader was built with.
 */
package com.fenreren.linker.loaders;

import static com.fenreren.linker.example.ArmLinkExample.GLOBAL_FUNCTION;
import static org.junit.Assert.*;

import elftools.elf.loader.arm.ArmElfLoader;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.ProgAllocationSection;

import com.fenreren.linker.LinkerContext;
import com.fenreren.linker.LinkerOptions;
import com.fenreren.linker.Linker;
import com.fenreren.linker.example.ArmLinkExample;
import com.fenreren.linker.loaders.arm.ArmRelocationWriter;
import com.fenreren.linker.loaders.arm.VeneerInserter;
import com.fenreren.linker.loaders.arm.VeneerInserterTest;
import com.fenreren.linker.loaders.elf.LinkGenerator;
import com.fenreren.linker.loaders.elf.RelocationResolution;
import com.fenreren.linker.thirdparty.ThirdPartySupport;
import com.fenreren.linker.thirdparty.ThirdPartySupportARM;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class LibraryLoaderElfArmTest {

    @Before
    public void emptyPools () {
        // Reuses VeneerInserterTest's reset of the four static pools so that state from other
        // tests cannot leak in.
        new VeneerInserterTest ().emptyPools ();
    }

    static LibraryLoaderElfArm loader (String architecture) {
        LinkerOptions options = new LinkerOptions ();
        options.architecture = architecture;
        LibraryLoaderElfArm loader = new LibraryLoaderElfArm ();
        loader.initialize (new LinkerContext (new Linker (), options));
        return loader;
    }

    static String chosen (LibraryLoaderElfArm loader) {
        return ((ArmElfLoader) loader.newElfLoader ()).getArchitecture ();
    }

    @Test
    public void architectureIsChosenByNameIgnoringCaseAndKept () {
        LibraryLoaderElfArm loader = loader ("ArmV6");
        // The name is matched ignoring case, so ArmV6 gives armv6.
        assertEquals ("armv6", chosen (loader));
        // Changing the options after the first choice leaves the chosen architecture as it was.
        loader.environment.getOptions ().architecture = "armv7";
        assertEquals ("armv6", chosen (loader));
        assertTrue (loader.newRelaxGenerator () instanceof VeneerInserter);
        assertTrue (loader.newRelocationResolution ().newRelocationWriter ("x") instanceof ArmRelocationWriter);
        // An unrecognised name such as cortex-m0, or no name at all, falls back to plain arm.
        assertEquals ("arm", chosen (loader ("cortex-m0")));
        assertEquals ("arm", chosen (loader (null)));
    }

    @Test
    public void relocationCodesMapBothWays () {
        LibraryLoaderElfArm loader = new LibraryLoaderElfArm ();
        // Generic codes 0, 1 and 2 map to ARM codes 0, 2 and 3, while generic 3 and -1 both give
        // -1.
        int [] generic = { 0, 1, 2, 3, -1 }, specific = { 0, 2, 3, -1, -1 };
        for (int i = 0; i < generic.length; i++) {
            assertEquals (specific [i], loader.getSpecificRelocationCode (generic [i]));
        }
        // ARM code 1 has no generic counterpart.
        assertEquals (-1, loader.getGenericRelocationCode (1));
        // Only the first three pairs map back: ARM codes 0, 2 and 3 give generic 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            assertEquals (generic [i], loader.getGenericRelocationCode (specific [i]));
        }
    }

    @Test
    public void architectureDataIsCopiedAndAFlagsMismatchIsOnlyReported () {
        ArmLinkExample example = new ArmLinkExample ("armv7", 10);
        // Two __ARM_ARCH symbols, with values 5 and 7, are appended to the input's symbol table.
        ElfSymbol first = example.symbol ("__ARM_ARCH", 0x10, null, 5, 0);
        ElfSymbol last = example.symbol ("__ARM_ARCH", 0x10, null, 7, 0);
        ElfSymbol [] symbols = example.file.getSymbolTable ().symbols;
        symbols = Arrays.copyOf (symbols, symbols.length + 2);
        symbols [symbols.length - 2] = first;
        symbols [symbols.length - 1] = last;
        example.file.getSymbolTable ().symbols = symbols;
        // The expected flags differ from the 0x05000000 that the link produces, so one error is
        // logged and the link still completes.
        example.options.expectedFlags = 0x04000000;
        example.link ();
        assertEquals (0x05000000, example.output.header.flags);
        // Only the later of the two architecture symbols reaches the output.
        assertEquals (Arrays.asList (last), example.output.symbols);
        // Of the unit's sections, only section 5 is copied to the output.
        assertEquals (Arrays.asList (example.file.unit.sections [5]), example.output.sections);
        assertEquals (1, example.context.errors.reports.size ());
        assertEquals ("sample.o: header flags 0x05000000 differ from the expected 0x04000000", 
            example.context.errors.reports.elements [0]);
    }

    @Test
    public void replacingSymbolGetsMappingSymbolsAndKeepsItsThumbBit () {
        ArmLinkExample example = new ArmLinkExample ("armv7", 10);
        example.link ();
        ProgAllocationSection moved = new ProgAllocationSection ();
        // The replacement lies in a new section at value 0x40.
        ElfSymbol replacement = example.symbol ("thumb_fn", GLOBAL_FUNCTION, moved, 0x40, 8);
        example.loader.copyArchitectureData (example.file, example.output, example.thumbFunction, replacement);
        // Replacing the Thumb function sets bit 0, so 0x40 becomes 0x41.
        assertEquals (0x41, replacement.value);
        // Two mapping symbols are added, each named with a leading $ and placed in the
        // replacement's section.
        assertEquals (2, example.output.symbols.size ());
        for (Object copy : example.output.symbols) {
            assertSame (moved, ((ElfSymbol) copy).section);
            assertEquals ('$', ((ElfSymbol) copy).name [0]);
        }
        // Replacing the ARM function main with an odd value, 0x41, fails the loader's internal
        // check with AssertionError.
        ElfSymbol thumbReplacement = example.symbol ("main", GLOBAL_FUNCTION, moved, 0x41, 12);
        assertThrows (AssertionError.class, () -> example.loader.copyArchitectureData (
            example.file, example.output, example.main, thumbReplacement));
    }

    @Test
    public void genericServicesComeFirstThenTheArchitecture () {
        LibraryLoaderElfArm loader = loader ("armv5");
        assertTrue (loader.supportsFullLink ());
        assertTrue (loader.newGenerator (RelocationResolution.class) instanceof RelocationResolution);
        // A request for the generic LinkGenerator yields the ARM ThumbSymbolInserter.
        assertTrue (loader.newGenerator (LinkGenerator.class) instanceof ThumbSymbolInserter);
        assertTrue (loader.newGenerator (ThirdPartySupport.class) instanceof ThirdPartySupportARM);
        // A type that the loader does not know gives null rather than throwing.
        assertNull (loader.newGenerator (String.class));
    }

    @Test
    public void onlyFunctionsAtAThumbMappingSymbolAreMarked () {
        // With no architecture and no CPU arch, initialize is called by hand and the link
        // generator visits the unit directly, with no full link.
        ArmLinkExample example = new ArmLinkExample (null, null);
        example.loader.initialize (new LinkerContext (example.linker, example.options));
        example.file.unit.accept ((LinkGenerator) example.loader.newGenerator (LinkGenerator.class));
        // thumb_fn at offset 12 gets the Thumb bit, giving 13, while main and table stay at 0.
        assertEquals (13, example.thumbFunction.value);
        assertEquals (0, example.main.value);
        assertEquals (0, example.table.value);
    }
}
