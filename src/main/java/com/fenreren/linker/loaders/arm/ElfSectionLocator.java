package com.fenreren.linker.loaders.arm;

import binary.elf.ElfVisitor;
import binary.elf.model.DynamicAllocationSection;
import binary.elf.model.ElfExecutableUnit;
import binary.elf.model.ElfRelocatableUnit;
import binary.elf.model.ElfSection;
import binary.elf.model.GroupSection;
import binary.elf.model.ProgAllocationSection;
import binary.elf.model.ProgControlSection;
import binary.elf.model.RelocationEntry;
import binary.elf.model.RelocationEntryAddend;
import binary.elf.model.RelocationSection;
import binary.elf.model.Segment;
import binary.elf.model.StringSection;
import binary.elf.model.SymbolTableEntry;
import binary.elf.model.SymbolTableSection;
import binary.elf.model.TargetSpecificSection;
import binary.elf.model.dwarf.Dwarf2Section;

/**
 * The <code>ElfSectionLocator</code> class records the ARM attributes section
 * of a relocatable unit into its context.
 */
public class ElfSectionLocator
        implements ElfVisitor {

    public VeneerInserter context;


    /**
     * The context is stored as given and is the only state this visitor writes to.
     */
    public ElfSectionLocator( VeneerInserter context ) {
        super();
        this.context = context;
    }


    /**
     * Only relocatable units are walked; an executable unit passed to this visitor records
     * nothing.
     */
    @Override
    public void generateElfRelocatableUnit( ElfRelocatableUnit obj ) {
        ElfSection[] sections = obj.sections;
        // Sections are visited from last to first; if several sections qualify, the lowest-indexed
        // one is recorded last and wins.
        for ( int i = sections.length; --i >= 0; ) {
            sections[ i ].accept( this );
        }
    }


    @Override
    public void generateTargetSpecificSection( TargetSpecificSection sect ) {
        // 0x70000003 = SHT_ARM_ATTRIBUTES
        if ( sect.type == 0x70000003 ) {
            // Every other section kind is ignored, so context.codeSection keeps its previous value
            // when a unit has no section of this type.
            context.codeSection = sect;
        }
    }


    @Override
    public void generateDwarf2Section( Dwarf2Section sect ) {
    }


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
    public void generateSymbolTableEntry( SymbolTableEntry entry ) {
    }


    @Override
    public void generateSymbolTableSection( SymbolTableSection sect ) {
    }


    @Override
    public void generateDynamicAllocationSection( DynamicAllocationSection obj ) {
    }
}
