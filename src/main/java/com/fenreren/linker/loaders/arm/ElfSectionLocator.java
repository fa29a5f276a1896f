/*
 * Scans a relocatable unit's sections and stores its ARM attributes section, the one of type
 * 0x70000003, into the shared VeneerInserter's attributesSection field. generateElfRelocatableUnit
 * visits the sections from the last index to the first, and each section's accept dispatches back
 * into this visitor; only generateTargetSpecificSection acts, and every other callback is empty.
 * Because of the reverse order, when a unit holds several such sections, the one with the lowest
 * index is the one left in the field.
 */
package com.fenreren.linker.loaders.arm;

import elftools.elf.ElfVisitor;
import elftools.elf.model.DynamicAllocationSection;
import elftools.elf.model.ElfExecutableUnit;
import elftools.elf.model.ElfRelocatableUnit;
import elftools.elf.model.ElfSection;
import elftools.elf.model.GroupSection;
import elftools.elf.model.ProgAllocationSection;
import elftools.elf.model.ProgControlSection;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationEntryAddend;
import elftools.elf.model.RelocationSection;
import elftools.elf.model.Segment;
import elftools.elf.model.StringSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.SymbolTableSection;
import elftools.elf.model.TargetSpecificSection;
import elftools.elf.model.dwarf.Dwarf2Section;

/**
 * The <code>ElfSectionLocator</code> class records the ARM attributes section
 * of a relocatable unit into its context.
 */
public class ElfSectionLocator
        implements ElfVisitor {

    /**
     * Receives the located section; it is public, so callers read the result here after the walk.
     */
    public VeneerInserter context;


    public ElfSectionLocator( VeneerInserter context ) {
        super();
        this.context = context;
    }


    /**
     * Counts down from sections.length - 1 to 0; an empty array visits nothing.
     */
    @Override
    public void generateElfRelocatableUnit( ElfRelocatableUnit obj ) {
        ElfSection[] sections = obj.sections;
        for ( int i = sections.length; --i >= 0; ) {
            sections[ i ].accept( this );
        }
    }


    @Override
    public void generateTargetSpecificSection( TargetSpecificSection sect ) {
        // 0x70000003 = SHT_ARM_ATTRIBUTES
        if ( sect.type == 0x70000003 ) {
            // Every other section kind is ignored, so context.attributesSection keeps its previous
            // value when a unit has no section of this type.
            context.attributesSection = sect;
        }
    }


    @Override
    public void generateDwarf2Section( Dwarf2Section sect ) {
    }


    /**
     * Executable units are not scanned, so visiting one leaves the context unchanged.
     */
    @Override
    public void generateElfExecutableUnit( ElfExecutableUnit obj ) {
    }


    @Override
    public void generateGroupSection( GroupSection sect ) {
    }


    @Override
    public void generateProgAllocationSection( ProgAllocationSection sect ) {
    }


    @Override
    public void generateProgControlSection( ProgControlSection sect ) {
    }


    @Override
    public void generateRelocationEntry( RelocationEntry entry ) {
    }


    @Override
    public void generateRelocationEntryAddend( RelocationEntryAddend entry ) {
    }


    @Override
    public void generateRelocationSection( RelocationSection sect ) {
    }


    @Override
    public void generateSegment( Segment seg ) {
    }


    @Override
    public void generateStringSection( StringSection sect ) {
    }


    @Override
    public void generateSymbolTableEntry( ElfSymbol entry ) {
    }


    @Override
    public void generateSymbolTableSection( SymbolTableSection sect ) {
    }


    @Override
    public void generateDynamicAllocationSection( DynamicAllocationSection obj ) {
    }
}
