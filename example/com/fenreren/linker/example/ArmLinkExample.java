/*
 * Builds a small relocatable ARM ELF unit in memory and links it through the ARM back end, then
 * prints what the link produced. The unit has an ARM function and a Thumb function that call each
 * other, a one-word data table that holds the Thumb function's address, a symbol table, one
 * relocation section each for text and data, and an attributes section. The constructor only
 * assembles this model. link() registers the file and its sections in a fresh LinkerContext and
 * binds each defined symbol. It then lays the sections out and relaxes until stable, re-laying out
 * after each pass, before patching every relocation in place. main must call link() before
 * resolve(), which needs the context.
 */
package com.fenreren.linker.example;

import elftools.elf.loader.arm.ArmElfConstants;
import elftools.elf.loader.arm.ArmElfLoader;
import elftools.elf.loader.arm.attributes.AttributesEntry;
import elftools.elf.loader.arm.attributes.AttributesSection;
import elftools.elf.loader.arm.attributes.AttributesSubsection;
import elftools.elf.loader.arm.relocation.kinds.Abs32Relocation;
import elftools.elf.loader.arm.relocation.kinds.ArmCallRelocation;
import elftools.elf.model.*;
import elftools.elf.output.OutputElfUnit;
import elftools.elf.relocation.target.arm.types.BlxRelocation;
import elftools.elf.relocation.target.arm.types.ThumbCallRelocation;
import elftools.elf.relocation.target.arm.types.Word32Relocation;

import com.shared.util.ByteArrays;
import com.shared.util.math.Alignment;
import com.fenreren.linker.Linker;
import com.fenreren.linker.LinkerContext;
import com.fenreren.linker.LinkerOptions;
import com.fenreren.linker.link.LinkUnit;
import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.loaders.LibraryLoaderElfArm;
import com.fenreren.linker.loaders.arm.VeneerInserter;
import com.fenreren.linker.loaders.elf.ElfObjectFile;
import com.fenreren.linker.loaders.elf.LinkGenerator;
import com.fenreren.linker.loaders.elf.RelocationResolution;
import com.fenreren.linker.loaders.elf.RelocationSymbol;
import com.fenreren.linker.loaders.elf.SymbolDefinition;
import com.fenreren.linker.loaders.elf.ThumbFunctionSymbol;
import com.fenreren.linker.loaders.elf.arm.veneers.Veneer;
import com.fenreren.linker.relax.RelaxGenerator;
import com.fenreren.linker.thirdparty.ThirdPartySupport;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * The host's part of a link: one ARM object built in memory, linked through the ARM back end.
 * Usage: ArmLinkExample [architecture] [Tag_CPU_arch]
 */
public class ArmLinkExample {

    /**
     * Values for the ELF symbol info byte, which holds the binding in the high nibble and the type
     * in the low one: 0x11 is global binding with object type and 0x12 is global binding with
     * function type.
     */
    public static final int LOCAL = 0, GLOBAL_OBJECT = 0x11, GLOBAL_FUNCTION = 0x12;

    public Linker linker = new Linker ();
    public LinkerOptions options = new LinkerOptions ();
    /**
     * Null until link() runs; each call to link() replaces it with a new context.
     */
    public LinkerContext context;
    public LibraryLoaderElfArm loader = new LibraryLoaderElfArm ();
    /**
     * Each section's allocation Segment holds the address that layout() assigns, and symbol
     * addresses are read through it.
     */
    public ProgAllocationSection text = new ProgAllocationSection (), 
        data = new ProgAllocationSection ();
    public RelocationSection textRelocations = new RelocationSection (), 
        dataRelocations = new RelocationSection ();
    /**
     * Kept as fields because the relocation entries point at these same symbol objects.
     */
    public ElfSymbol main, thumbFunction, table;
    public ElfObjectFile file;
    public OutputElfUnit output = new OutputElfUnit ();
    public String architecture;

    /** ARM main calls the Thumb function thumb_fn, which calls main back; table holds thumb_fn. */
    public ArmLinkExample (String architecture, Integer cpuArch) {
        options.architecture = architecture;
        options.checkFlags = true;
        // The unit's own header flags, set further down, carry the same value.
        options.expectedFlags = 0x05000000; // EABI version 5
        // main, ARM: push {lr}; bl thumb_fn; pop {pc}. thumb_fn, Thumb: push {lr}; bl main; pop {pc}
        text.data = HexFormat.of ().parseHex ("04e02de5000000eb04f09de4" + "00b500f000f800bd");
        // One word, which the R_ARM_ABS32 relocation in dataRelocations fills.
        data.data = new byte [4];
        text.alignment = data.alignment = 4;
        text.allocation = new Segment ();
        data.allocation = new Segment ();
        // Offsets and sizes must match the bytes above: main is three ARM words at 0 to 12, and
        // thumb_fn is four halfwords at 12 to 20.
        main = symbol ("main", GLOBAL_FUNCTION, text, 0, 12);
        thumbFunction = symbol ("thumb_fn", GLOBAL_FUNCTION, text, 12, 8);
        table = symbol ("table", GLOBAL_OBJECT, data, 0, 4);
        SymbolTableSection symbols = new SymbolTableSection ();
        // Index 0 is the null symbol, with an empty name and no section, which main skips when
        // printing; $a, $t and $d mark where ARM code, Thumb code and data start.
        symbols.symbols = new ElfSymbol [] { symbol ("", LOCAL, null, 0, 0), 
            symbol ("$a", LOCAL, text, 0, 0), symbol ("$t", LOCAL, text, 12, 0),
            symbol ("$d", LOCAL, data, 0, 0), main, thumbFunction, table };
        textRelocations.targetSection = text;
        // Offset 4 is main's bl, its second word; offset 14 is thumb_fn's bl, right after the
        // two-byte push at 12.
        textRelocations.entries = new RelocationEntry [] { // the addends are the pipeline bias
            new RelocationEntryAddend (4, thumbFunction, new ArmCallRelocation (), new BlxRelocation (), -8),
            new RelocationEntryAddend (14, main, new elftools.elf.loader.arm.relocation.kinds
                .ThumbCallRelocation (), new ThumbCallRelocation (), -4) };
        dataRelocations.targetSection = data;
        dataRelocations.entries = new RelocationEntry [] {
            new RelocationEntry (0, thumbFunction, new Abs32Relocation (), new Word32Relocation ()) };
        AttributesEntry fileAttributes = new AttributesEntry ();
        fileAttributes.tag = 1; // Tag_File
        // With no CPU argument the Tag_File entry has no data; otherwise it gets two bytes, the
        // second being the argument's low byte only, so 300 would be stored as 44.
        fileAttributes.data = cpuArch == null ? new byte [0] : new byte [] { 6, cpuArch.byteValue () };
        AttributesSubsection aeabi = new AttributesSubsection ();
        aeabi.vendor = ArmElfConstants.ATTRIBUTES_VENDOR;
        aeabi.entries.add (fileAttributes);
        TargetSpecificSection attributes = new TargetSpecificSection ();
        attributes.type = 0x70000003; // SHT_ARM_ATTRIBUTES
        attributes.contents = new AttributesSection ();
        ((AttributesSection) attributes.contents).subsections.add (aeabi);
        ElfRelocatableUnit unit = new ElfRelocatableUnit ();
        unit.flags = 0x05000000;
        // link() registers these in this order, so each section's position here equals its index
        // in the context, which the relocation loop depends on.
        unit.sections = new ElfSection [] { 
            text, data, symbols, textRelocations, dataRelocations, attributes };
        file = new ElfObjectFile ("sample.o", unit);
    }

    public ElfSymbol symbol (String name, int info, ElfSection section, int value, int size) {
        ElfSymbol symbol = new ElfSymbol ();
        // The name goes through the linker's symbol table, so this must use the same Linker
        // instance that link() later gives the context.
        symbol.name = linker.intern (name.toCharArray ());
        symbol.info = info;
        symbol.section = section;
        symbol.value = value;
        symbol.size = size;
        return symbol;
    }

    /** Places text at 0x8000 and data after it. */
    public void layout () {
        text.allocation.address = 0x8000;
        // With the 20 bytes of text, 0x8000 + 20 = 0x8014, which is already a multiple of 4, so
        // data starts at 0x8014; this is recomputed after each relax pass so data follows the
        // current text length.
        data.allocation.address = Alignment.alignUp (0x8000 + text.data.length, data.alignment);
    }

    public void link () {
        context = new LinkerContext (linker, options);
        loader.initialize (context);
        // 0 here, because this is the only file added to the new context.
        int fileIndex = context.addObjectFile (file);
        ElfSection [] sections = file.unit.sections;
        for (ElfSection section : sections) {
            // The returned index is dropped because it equals the loop position.
            context.addSection (section); // the first file: its sections get the indexes 0, 1, ...
        }
        architecture = ((ArmElfLoader) loader.newElfLoader ()).getArchitecture ();
        for (ElfSymbol symbol : file.getSymbolTable ().symbols) {
            if (!symbol.isUndefined ()) {
                // The handle is the section's Segment, so the binding sees addresses set by later
                // layout() calls.
                Segment handle = file.getSectionHandle (symbol.section);
                // Every function symbol, the ARM main included, gets a ThumbFunctionSymbol;
                // everything else gets a plain SymbolDefinition.
                SymbolDefinition target = symbol.isFunction () 
                    ? new ThumbFunctionSymbol (file, symbol, handle) : new SymbolDefinition (file, symbol, handle);
                file.bind (symbol, new RelocationSymbol (symbol, target));
                if (symbol.isGlobal ()) {
                    // Only global symbols enter the linker-wide table; locals such as the mapping
                    // symbols are bound in the file alone.
                    linker.symbolTable.define (symbol.name, target);
                }
            }
        }
        // Laid out before the generator and relaxer run, so they see real addresses.
        layout ();
        file.unit.accept ((LinkGenerator) loader.newGenerator (LinkGenerator.class));
        RelaxGenerator relaxer = loader.newRelaxGenerator ();
        relaxer.initialize (new LinkUnit (file));
        // relax() returns true while a pass changed something, and each such pass is followed by a
        // new layout before the next check.
        while (relaxer.relax ()) {
            layout ();
        }
        RelocationResolution resolution = loader.newRelocationResolution ();
        for (ElfSection section : sections) {
            if (section instanceof RelocationSection) {
                RelocationSection relocations = (RelocationSection) section;
                // The target section's position in the unit's array doubles as its context index;
                // the writers patch that section's byte array in place.
                resolution.resolve (context, Arrays.asList (sections).indexOf (relocations.targetSection), 
                    fileIndex, relocations);
            }
        }
        // Fills the output header, whose flags main prints.
        loader.copyArchitectureData (file, output);
    }

    /** A third-party name such as table$$Base, or null. */
    public LinkedTarget resolve (String name) {
        // A new support object is made and initialized on each call, so link() must already have
        // set the context.
        ThirdPartySupport support = (ThirdPartySupport) loader.newGenerator (ThirdPartySupport.class);
        support.initialize (context);
        return support.resolveSymbol (name.toCharArray ());
    }

    public static void main (String [] args) {
        // The first argument is the architecture name and the second the CPU value; a non-numeric
        // second argument makes Integer.valueOf throw NumberFormatException.
        ArmLinkExample example = new ArmLinkExample (args.length > 0 ? args [0] : null, 
            args.length > 1 ? Integer.valueOf (args [1]) : null);
        example.link ();
        System.out.println ("architecture: " + example.architecture);
        for (ElfSymbol symbol : example.file.getSymbolTable ().symbols) {
            // Skips the null symbol, whose name is empty.
            if (symbol.name.length > 0) {
                System.out.printf ("symbol %s = 0x%x%n", new String (symbol.name), 
                    example.file.resolve (symbol).target.getAddress ().intValue ());
            }
        }
        // The pool is static, so it lists veneers from every link run in this JVM.
        for (int i = 0; i < VeneerInserter.veneerPool.size (); i++) {
            Veneer veneer = (Veneer) VeneerInserter.veneerPool.elements [i];
            System.out.printf ("veneer %s to 0x%x%n", new String (veneer.symbol.name), 
                veneer.target.getAddress ().intValue ());
        }
        for (RelocationSection relocations : new RelocationSection [] { 
            example.textRelocations, example.dataRelocations }) {
            byte [] bytes = ((DataSection) relocations.targetSection).data;
            for (RelocationEntry entry : relocations.entries) {
                // Reads the patched location as one little-endian word; for a Thumb call the low
                // halfword comes first in memory, so it is printed first.
                int word = ByteArrays.readInt (bytes, entry.offset, true);
                String patched = entry.type instanceof ThumbCallRelocation 
                    ? String.format ("%04x %04x", word & 0xffff, word >>> 16) : String.format ("%08x", word);
                System.out.printf ("%s %s %s: %s%n", 
                    relocations == example.textRelocations ? "text" : "data", entry.type, entry, patched);
            }
        }
        System.out.printf ("flags 0x%08x%n", example.output.header.flags);
        for (String name : new String [] { "table$$Base", "table$$Limit" }) {
            System.out.printf ("%s = 0x%x%n", name, example.resolve (name).getAddress ().intValue ());
        }
        // Reports collected in the context during the link, in order.
        for (int i = 0; i < example.context.errors.reports.size (); i++) {
            System.out.println ("error " + example.context.errors.reports.elements [i]);
        }
    }
}
