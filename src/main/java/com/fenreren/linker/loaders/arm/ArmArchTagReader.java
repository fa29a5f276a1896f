/*
 * Extracts the Tag_CPU_arch value from an ARM build attributes section by walking it as an
 * AttributesVisitor. readArchTag resets the walk state and starts the visit; visitAttributes goes
 * over subsections from last to first, visitSubsection keeps only the subsection for
 * ATTRIBUTES_VENDOR and goes over its entries from last to first, and visitAttribute parses
 * file-scope tag and value pairs until the CPU architecture tag appears. The shared flags found
 * and finished cut the walk short at each level. Tags outside the handled list throw a
 * RuntimeException.
 */
package com.fenreren.linker.loaders.arm;

import elftools.elf.loader.arm.ArmElfConstants;
import elftools.elf.loader.arm.attributes.AttributesEntry;
import elftools.elf.loader.arm.attributes.AttributesSection;
import elftools.elf.loader.arm.attributes.AttributesSubsection;
import elftools.elf.loader.arm.attributes.AttributesVisitor;

import com.shared.util.ByteArrays;
import com.shared.util.CharArrays;

public class ArmArchTagReader 
    implements AttributesVisitor, ArmElfConstants {

    private AttributesSection attributeSection;

    /**
     * fileTag and cpuArchTag are filled in by readArchTag, so the visit methods only work inside a
     * walk it started.
     */
    private int fileTag;

    private int cpuArchTag;

    /**
     * Set once a vendor subsection has been processed, which ends the subsection loop whether or
     * not the CPU tag was found.
     */
    private boolean found;

    /**
     * Set when Tag_CPU_arch has been parsed; it stops both the byte loop and the entry loop.
     */
    private boolean finished;

    private byte [] value;

    public ArmArchTagReader (AttributesSection attrSect) {
        attributeSection = attrSect;
    }

    /**
     * Returns null when no file-scope Tag_CPU_arch is present; value [0] is a signed byte, so the
     * result lies in -128..127, and for attribute bytes {5, 'x', 0, 6, 10} the string tag is
     * skipped and 10 is returned.
     */
    public Integer readArchTag () {
        fileTag = 1; // Tag_File
        cpuArchTag = 6; // Tag_CPU_arch
        found = false;
        finished = false;
        attributeSection.accept (this);
        // The value holds the bytes of the last tag read, so it counts only when the walk stopped
        // at Tag_CPU_arch.
        if (!finished) {
            return null;
        }
        if (value.length != 1) {
            throw new RuntimeException ();
        }
        return new Integer (value [0]);
    }

    @Override
    public void visitAttribute (AttributesEntry attr) {
        // Only file-scope entries (tag 1) are parsed; their data is a flat run of tag bytes, each
        // followed by its value.
        if (attr.tag == fileTag) {
            byte [] data = attr.data;
            int pos = 0;
            while (pos < data.length) {
                value = null;
                int tag = ByteArrays.readByte (data, pos++);
                switch (tag) {
                  case 4: // TAG_CPU_RAW_NAME
                  case 5: // TAG_CPU_NAME
                  case 32: // TAG_COMPATIBILITY
                  case 65: // TAG_ALSO_COMPATIBLE_WITH
                  case 67: // TAG_CONFORMANCE
                  {
                      // String values run up to a NUL byte, which must lie inside data or the
                      // indexing throws; pos ends just past the NUL.
                      int startPos = pos;
                      while (data [pos] != 0) {
                          pos++;
                      }
                      value = new byte [pos - startPos];
                      System.arraycopy (
                          data, startPos, value, 0, pos - startPos);
                      pos++;
                      break;
                  }
                  case 6: // TAG_CPU_ARCH
                  case 7: // TAG_CPU_ARCH_PROFILE
                  case 8: // TAG_ARM_ISA_USE
                  case 9: // TAG_THUMB_ISA_USE
                  case 10: // TAG_FP_ARCH
                  case 11: // TAG_WMMX_ARCH
                  case 12: // TAG_ADVANCED_SIMD_ARCH
                  case 13: // TAG_PCS_CONFIG
                  case 14: // TAG_ABI_PCS_R9_USE
                  case 15: // TAG_ABI_PCS_RW_DATA
                  case 16: // TAG_ABI_PCS_RO_DATA
                  case 17: // TAG_ABI_PCS_GOT_USE
                  case 18: // TAG_ABI_PCS_WCHAR_T
                  case 19: // TAG_ABI_FP_ROUNDING
                  case 20: // TAG_ABI_FP_DENORMAL
                  case 21: // TAG_ABI_FP_EXCEPTIONS
                  case 22: // TAG_ABI_FP_USER_EXCEPTIONS
                  case 23: // TAG_ABI_FP_NUMBER_MODEL
                  case 24: // TAG_ABI_ALIGN_NEEDED
                  case 25: // TAG_ABI_ALIGN_PRESERVED
                  case 26: // TAG_ABI_ENUM_SIZE
                  case 27: // TAG_ABI_HARDFP_USE
                  case 28: // TAG_ABI_VFP_ARGS
                  case 29: // TAG_ABI_WMMX_ARGS
                  case 30: // TAG_ABI_OPTIMIZATION_GOALS
                  case 31: // TAG_ABI_FP_OPTIMIZATION_GOALS
                  case 34: // TAG_CPU_UNALIGNED_ACCESS
                  case 36: // TAG_FP_HP_EXTENSION
                  case 38: // TAG_ABI_FP_16BIT_FORMAT
                  case 64: // TAG_NODEFAULTS
                      // Each of these tags takes exactly one byte here, so bytes {6, 10} give tag
                      // 6 with value {10}.
                      int u32value = ByteArrays.readByte (data, pos);
                      pos++;
                      value = new byte [] { (byte) u32value };
                      break;
                  default:
                      throw new RuntimeException ();
                }
                // Leaving the byte loop right after Tag_CPU_arch keeps value holding that tag's
                // byte.
                if (tag == cpuArchTag) {
                    finished = true;
                    break;
                }
            }
        }
    }

    @Override
    public void visitAttributes (AttributesSection attrSect) {
        // Copies the list into an array so it can be walked from last to first.
        AttributesSubsection [] subsections = 
            new AttributesSubsection [attrSect.subsections.size ()];
        attrSect.subsections.copyInto (subsections);
        int index = subsections.length;
        while (--index >= 0) {
            AttributesSubsection subsect = subsections [index];
            subsect.accept (this);
            if (found) {
                break;
            }
        }
    }

    @Override
    public void visitSubsection (AttributesSubsection subsect) {
        if (CharArrays.contentEquals (subsect.vendor, 
            ArmElfConstants.ATTRIBUTES_VENDOR)) {
            // We are in the section we are interested in.
            AttributesEntry [] elems = 
                new AttributesEntry [subsect.entries.size ()];
            subsect.entries.copyInto (elems);
            int index = elems.length;
            while (--index >= 0) {
                AttributesEntry elem = elems [index];
                elem.accept (this);
                if (finished) {
                    break;
                }
            }
            // Set even when the CPU tag was absent, so only the last matching vendor subsection is
            // ever examined.
            found = true;
        }
    }
}
