/*
 * Tests reading the CPU architecture tag from the ARM attributes section that VeneerInserter
 * locates during initialize. The read helper builds the sample with a given CPU arch. It can
 * replace the raw data of the first entry in the first subsection, then reads the tag back through
 * ArmArchTagReader. A missing tag gives null.
 */
package com.fenreren.linker.loaders.arm;

import static org.junit.Assert.*;

import elftools.elf.loader.arm.attributes.AttributesEntry;
import elftools.elf.loader.arm.attributes.AttributesSection;
import elftools.elf.loader.arm.attributes.AttributesSubsection;

import com.fenreren.linker.example.ArmLinkExample;
import com.fenreren.linker.link.LinkUnit;

import org.junit.Test;

public class ArmArchTagReaderTest {

    static Integer read (Integer cpuArch, byte [] fileAttributes) {
        ArmLinkExample example = new ArmLinkExample (null, cpuArch);
        VeneerInserter inserter = new VeneerInserter (example.linker.symbolTable);
        inserter.initialize (new LinkUnit (example.file));
        AttributesSection section = (AttributesSection) inserter.attributesSection.contents;
        if (fileAttributes != null) {
            AttributesSubsection aeabi = (AttributesSubsection) section.subsections.get (0);
            ((AttributesEntry) aeabi.entries.get (0)).data = fileAttributes;
        }
        return new ArmArchTagReader (section).readArchTag ();
    }

    @Test
    public void cpuArchIsReadFromTheLocatedAttributesSection () {
        // A CPU arch of 10 given to the sample is read back unchanged.
        assertEquals (Integer.valueOf (10), read (10, null));
    }

    @Test
    public void noCpuArchTagGivesNull () {
        assertNull (read (null, null));
        assertNull (read (null, new byte [] { 10, 3 })); // Tag_FP_arch only
        assertNull (read (null, new byte [] { 5, 'c', 'p', 'u', 0 })); // Tag_CPU_name only
        // The zero-terminated name after tag 5 is skipped, so tag 6 with value 3 is still found
        // and the tag 10 after it is ignored.
        assertEquals (Integer.valueOf (3), read (null, new byte [] { 5, 'x', 0, 6, 3, 10, 4 }));
    }
}
