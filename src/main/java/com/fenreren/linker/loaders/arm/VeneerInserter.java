/*
 * Runs as a relaxation pass over an ARM object's relocations, checking each branch-type relocation
 * and either patching the instruction in place or redirecting it to a veneer. A branch whose
 * target is in the other instruction set becomes BLX when the attributes give architecture level 2
 * or more, and otherwise goes through a mode-switching veneer; a same-state branch out of range
 * gets a long-branch veneer. New veneers are appended to the end of the current code section,
 * registered through VeneerSectionWriter, and kept in a static pool shared by every instance, so
 * later branches to the same target can reuse them when in range. relocateInstruction reports
 * whether a veneer was added, since that grows the section.
 */
package com.fenreren.linker.loaders.arm;

import elftools.elf.loader.arm.ArmElfConstants;
import elftools.elf.loader.arm.ArmRelocationProcessor;
import elftools.elf.loader.arm.ArmRelocationVisitor;
import elftools.elf.loader.arm.attributes.AttributesSection;
import elftools.elf.loader.arm.relocation.kinds.Abs12Relocation;
import elftools.elf.loader.arm.relocation.kinds.Abs16Relocation;
import elftools.elf.loader.arm.relocation.kinds.Abs32NoiRelocation;
import elftools.elf.loader.arm.relocation.kinds.Abs32Relocation;
import elftools.elf.loader.arm.relocation.kinds.Abs8Relocation;
import elftools.elf.loader.arm.relocation.kinds.ArmCallRelocation;
import elftools.elf.loader.arm.relocation.kinds.ArmJump24Relocation;
import elftools.elf.loader.arm.relocation.kinds.ArmPc24Relocation;
import elftools.elf.loader.arm.relocation.kinds.ArmPlt32Relocation;
import elftools.elf.loader.arm.relocation.kinds.ArmRelocation;
import elftools.elf.loader.arm.relocation.kinds.BasePrelRelocation;
import elftools.elf.loader.arm.relocation.kinds.GotBrelRelocation;
import elftools.elf.loader.arm.relocation.kinds.GotOff32Relocation;
import elftools.elf.loader.arm.relocation.kinds.MovtAbsRelocation;
import elftools.elf.loader.arm.relocation.kinds.MovtPrelRelocation;
import elftools.elf.loader.arm.relocation.kinds.MovwAbsRelocation;
import elftools.elf.loader.arm.relocation.kinds.MovwPrelRelocation;
import elftools.elf.loader.arm.relocation.kinds.NoneRelocation;
import elftools.elf.loader.arm.relocation.kinds.Prel31Relocation;
import elftools.elf.loader.arm.relocation.kinds.Rel32Relocation;
import elftools.elf.loader.arm.relocation.kinds.SbRel32Relocation;
import elftools.elf.loader.arm.relocation.kinds.Target1Relocation;
import elftools.elf.loader.arm.relocation.kinds.Target2Relocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbAbs5Relocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbCallRelocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbMovtAbsRelocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbMovtPrelRelocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbMovwAbsRelocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbMovwPrelRelocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbPc12Relocation;
import elftools.elf.loader.arm.relocation.kinds.ThumbPc8Relocation;
import elftools.elf.loader.arm.relocation.kinds.V4bxRelocation;
import elftools.elf.model.DataSection;
import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import elftools.elf.model.RelocationEntry;
import elftools.elf.model.RelocationKind;
import elftools.elf.model.RelocationSection;
import elftools.elf.model.TargetSpecificSection;

import com.shared.util.ByteArrays;
import com.shared.util.ObjectList;
import com.shared.util.ObjectMap;
import com.shared.util.SymbolContext;
import com.shared.util.math.Alignment;
import com.fenreren.linker.link.LinkUnit;
import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.relax.Address;
import com.fenreren.linker.relax.FixedAddress;
import com.fenreren.linker.relax.RelaxationPass;
import com.fenreren.linker.relax.Relaxer;
import com.fenreren.linker.loaders.elf.ElfObjectFile;
import com.fenreren.linker.loaders.elf.arm.errors.RelocationException;
import com.fenreren.linker.loaders.elf.arm.veneers.ArmLongBranchVeneer;
import com.fenreren.linker.loaders.elf.arm.veneers.ArmToThumbVeneer;
import com.fenreren.linker.loaders.elf.arm.veneers.ThumbLongBranchVeneer;
import com.fenreren.linker.loaders.elf.arm.veneers.ThumbToArmVeneer;
import com.fenreren.linker.loaders.elf.arm.veneers.Veneer;

public class VeneerInserter 
    extends RelaxationPass 
    implements Relaxer, ArmRelocationVisitor, ArmRelocationProcessor, ArmElfConstants {

    /**
     * Byte order used to read and write instructions and to encode veneers; defaults to
     * little-endian.
     */
    public boolean littleEndian = true;

    /**
     * Reset at the start of each relocateInstruction call and set only when a new veneer's bytes
     * are appended.
     */
    public boolean veneerCreated;

    /**
     * When null, computeArchLevel yields 0, so every branch that changes instruction set gets a
     * veneer instead of BLX.
     */
    public TargetSpecificSection attributesSection;

    /**
     * Static, so veneers from every object file and every instance share one pool;
     * findExistingVeneer scans it newest first.
     */
    public static ObjectList veneerPool = new ObjectList ();

    /**
     * Maps a veneer's symbol to the definition VeneerSectionWriter created for it, looked up when
     * the veneer is reused.
     */
    public static ObjectMap symbolVeneers = 
        new ObjectMap ();

    public static ObjectMap veneerOwners = 
        new ObjectMap ();

    public static ObjectMap veneerTargets = 
        new ObjectMap ();

    public SymbolContext context;

    public VeneerInserter (SymbolContext context) {
        this.context = context;
    }

    /**
     * The ElfSectionLocator walks the object's ELF unit with this inserter after the base pass has
     * set up its state.
     */
    @Override
    public void initialize (LinkUnit unit) {
        super.initialize (unit);
        ElfSectionLocator locator = new ElfSectionLocator (this);
        ((ElfObjectFile) unit.getContent ()).unit.accept (locator);
    }

    protected Relaxer relaxerFor (RelocationSection relocations) {
        return this;
    }

    /**
     * Dispatches on the relocation kind; every kind without a branch visitor is a no-op, so the
     * result is false for them.
     */
    public boolean relocateInstruction (RelocationEntry relocation) {
        veneerCreated = false;
        ((ArmRelocation) relocation.kind).accept (this);
        return veneerCreated;
    }

    /**
     * Only the ARM call relocation may be rewritten to BLX; the other ARM branch kinds take a
     * veneer for Thumb targets.
     */
    @Override
    public void visitArmCall (ArmCallRelocation branch) {
        fixupBranch (branch, true);
    }

    @Override
    public void visitLongBranch (ArmJump24Relocation branch) {
        fixupBranch (branch, false);
    }

    @Override
    public void visitCallBranch (ArmPc24Relocation branch) {
        fixupBranch (branch, false);
    }

    @Override
    public void visitLoadItem (ArmPlt32Relocation loader) {
        fixupBranch (loader, false);
    }

    /**
     * Thumb BL counterpart of fixupBranch: an ARM target (bit 0 clear) needs a change of
     * instruction set, and the range check uses the narrower Thumb limits.
     */
    @Override
    public void visitBranchLink (ThumbCallRelocation branch) {
        boolean fixupNeeded = !isThumbTarget (resolveTarget (branch.entry.symbol));
        if (fixupNeeded) {
            if (!isResolved (branch.entry.symbol)) {
                throw new RelocationException ().forSymbol (branch.entry.symbol.name);
            }
            // Level 2 or higher turns the BL into BLX by setting bits in the second halfword;
            // below that the branch is sent to a Thumb-to-ARM veneer.
            int archLevel = computeArchLevel ();
            if (archLevel >= 2) {
                convertThumbToBlx (branch.entry);
            } else {
                ElfSymbol veneer = createArmVeneer (branch, true);
                branch.entry.symbol = veneer;
            }
        } else {
            // Forces the BL encoding (flags 3) before the range check.
            if (computeArchLevel () >= 2) {
                convertThumbToBl (branch.entry);
            }
            Address instruction = 
                new FixedAddress (symbolAddress (branch.entry.symbol));
            int anchor = placeAddress (branch);
            Address displacement = instruction.subtract (anchor);
            int value = displacement.intValue ();
            // A Thumb BL reaches -0x400000..0x3fffff bytes; a target at 0x500000 from a place at
            // 0x1000 gives 0x4ff000, out of range, so a long-branch veneer is inserted.
            if (value < -0x00400000 || value > 0x003fffff) {
                ElfSymbol veneer = createArmVeneer (branch, false);
                branch.entry.symbol = veneer;
            }
        }
    }

    /**
     * Non-branch relocations need no veneer and leave the instruction untouched.
     */
    @Override public void visit (Abs32Relocation relocation) {}
    @Override public void visit (Rel32Relocation relocation) {}
    @Override public void visit (Abs16Relocation relocation) {}
    @Override public void visit (Abs12Relocation relocation) {}
    @Override public void visit (Abs8Relocation relocation) {}
    @Override public void visit (SbRel32Relocation relocation) {}
    @Override public void visit (ThumbAbs5Relocation relocation) {}
    @Override public void visit (Target1Relocation relocation) {}
    @Override public void visit (Target2Relocation relocation) {}
    @Override public void visit (Prel31Relocation relocation) {}
    @Override public void visit (MovwAbsRelocation relocation) {}
    @Override public void visit (MovtAbsRelocation relocation) {}
    @Override public void visit (MovwPrelRelocation relocation) {}
    @Override public void visit (MovtPrelRelocation relocation) {}
    @Override public void visit (ThumbMovwAbsRelocation relocation) {}
    @Override public void visit (ThumbMovtAbsRelocation relocation) {}
    @Override public void visit (ThumbMovwPrelRelocation relocation) {}
    @Override public void visit (ThumbMovtPrelRelocation relocation) {}
    @Override public void visit (V4bxRelocation relocation) {}
    @Override public void visit (NoneRelocation relocation) {}
    @Override public void visit (GotBrelRelocation relocation) {}
    @Override public void visit (GotOff32Relocation relocation) {}
    @Override public void visit (BasePrelRelocation relocation) {}
    @Override public void visit (ThumbPc8Relocation relocation) {}
    @Override public void visit (ThumbPc12Relocation relocation) {}
    @Override public void visit (Abs32NoiRelocation relocation) {}

    /**
     * armMode is true only for the ARM call relocation; a Thumb target (address bit 0 set) needs a
     * change of instruction set.
     */
    private void fixupBranch (ArmRelocation branch, boolean armMode) {
        boolean fixupNeeded = isThumbTarget (
            resolveTarget (branch.entry.symbol));
        if (fixupNeeded) {
            if (!isResolved (branch.entry.symbol)) {
                throw new RelocationException ().forSymbol (branch.entry.symbol.name);
            }

            // BLX is used only for calls on level 2 or above; jumps and loads to Thumb code, and
            // any call on lower levels, go through an ARM-to-Thumb veneer.
            if (armMode && computeArchLevel () >= 2) {
                convertToBlx (branch.entry);
            } else {
                ElfSymbol veneer = createThumbVeneer (branch, true);
                branch.entry.symbol = veneer;
            }
        } else {
            // For an ARM target on level 2 or more, a BLX encoding (condition 0xf) is put back to
            // BL before the range check.
            if (computeArchLevel () >= 2) {
                convertToBl (branch.entry);
            }

            Address instruction = 
                new FixedAddress (symbolAddress (branch.entry.symbol));
            int anchor = placeAddress (branch);
            Address displacement = instruction.subtract (anchor);
            int value = displacement.intValue ();
            // ARM branches reach -0x2000000..0x1ffffff bytes; a target at 0x3000000 from a place
            // at 0x1000 gives 0x2fff000, out of range, so a long-branch veneer is used.
            if (value < -0x02000000 || value > 0x01ffffff) {
                ElfSymbol veneer = createThumbVeneer (branch, false);
                branch.entry.symbol = veneer;
            }
        }
    }

    private boolean isResolved (ElfSymbol symbol) {
        return true;
    }

    /**
     * Bit 0 of the resolved address marks a Thumb target.
     */
    private boolean isThumbTarget (LinkedTarget target) {
        return (target.getAddress ().intValue () & 1) == 1;
    }

    /**
     * Used for ARM-state branches: forceVeneer picks an ARM-to-Thumb veneer, otherwise an ARM
     * long-branch veneer; a pooled veneer for the same target in ARM mode and within range of this
     * branch is reused instead.
     */
    protected ElfSymbol createThumbVeneer (RelocationKind branch, boolean forceVeneer) {
        LinkedTarget target = resolveTarget (branch.entry.symbol);
        
        Veneer entry = 
            findExistingVeneer (target, branch, true);

        if (entry == null) {
            if (forceVeneer) {
                entry = new ArmToThumbVeneer (
                    objectFile, section, littleEndian, target);
            } else {
                entry = new ArmLongBranchVeneer (
                    objectFile, section, littleEndian, target);
            }
            // Bytes are appended first so the veneer's offset is set before the writer asks it for
            // relocations and symbols.
            appendVeneerBytes (entry);
            new VeneerSectionWriter (objectFile, section, littleEndian, context)
                .addVeneer (entry);
            veneerPool.add (entry);
            veneerCreated = true;
        } else {
            new VeneerSectionWriter (objectFile, section, littleEndian, context)
                .reuseVeneer (entry);
        }
        return entry.symbol;
    }

    /**
     * Thumb counterpart: forceVeneer picks the entry from newArmVeneerEntry, otherwise from
     * newThumbVeneerEntry; both factories can be overridden.
     */
    protected ElfSymbol createArmVeneer (RelocationKind branch, boolean forceVeneer) {
        LinkedTarget target = resolveTarget (branch.entry.symbol);
        Veneer entry = 
            findExistingVeneer (target, branch, false);
        if (entry == null) {
            if (forceVeneer) {
                entry = newArmVeneerEntry (objectFile, section, littleEndian, target);
            } else {
                entry = newThumbVeneerEntry (objectFile, section, littleEndian, target);
            }
            appendVeneerBytes (entry);
            new VeneerSectionWriter (objectFile, section, littleEndian, context)
                .addVeneer (entry);
            veneerPool.add (entry);
            veneerCreated = true;
        } else {
            new VeneerSectionWriter (objectFile, section, littleEndian, context)
                .reuseVeneer (entry);
        }
        return entry.symbol;
    }

    protected Veneer newThumbVeneerEntry (
        ElfObjectFile sourceUnit, ElfSection section, boolean littleEndian, LinkedTarget target) {
        return new ThumbLongBranchVeneer (sourceUnit, section, littleEndian, target);
    }

    protected Veneer newArmVeneerEntry (
        ElfObjectFile sourceUnit, ElfSection section, boolean littleEndian, LinkedTarget target) {
        return new ThumbToArmVeneer (sourceUnit, section, littleEndian, target);
    }

    // Rewrites an ARM BL into a BLX.
    private void convertToBlx (RelocationEntry rel) {
        DataSection codeSection = (DataSection) section;
        int encoded = 
            ByteArrays.readInt (codeSection.data, rel.offset, littleEndian);
        // A condition field of 0xf means the word is already BLX; otherwise the 24-bit offset is
        // kept and the top byte becomes 0xfa, which also clears the H bit, so 0xeb00000a becomes
        // 0xfa00000a.
        int condition = encoded & 0xf0000000;
        if ((condition >>> 28) == 0xf) {
            // Nothing more to do.
        } else {
            encoded &= 0x00ffffff;
            encoded |= 0xfa000000;
            ByteArrays.writeInt (codeSection.data, rel.offset, littleEndian, encoded);
        }
    }

    // Rewrites an ARM BLX back into a BL.
    private void convertToBl (RelocationEntry rel) {
        DataSection codeSection = (DataSection) section;
        int encoded = 
            ByteArrays.readInt (codeSection.data, rel.offset, littleEndian);
        // Only a word with condition 0xf is rewritten, to an always-executed BL keeping the 24-bit
        // offset: 0xfa00000a becomes 0xeb00000a, and the H bit of a 0xfb word is dropped.
        int condition = encoded & 0xf0000000;
        if ((condition >>> 28) != 0xf) {
            // Nothing more to do.
        } else {
            encoded &= 0x00ffffff;
            encoded |= 0xeb000000;
            ByteArrays.writeInt (codeSection.data, rel.offset, littleEndian, encoded);
        }
    }

    private void convertThumbToBlx (RelocationEntry rel) {
        setInstructionFlags (rel, 1);
    }

    private void convertThumbToBl (RelocationEntry rel) {
        setInstructionFlags (rel, 3);
    }

    // Bits 11-12 of the second Thumb halfword: 1 selects BLX, 3 selects BL.
    private void setInstructionFlags (RelocationEntry rel, int flags) {
        DataSection codeSection = (DataSection) section;
        // Only the second halfword, two bytes past the relocation offset, changes: 0xf800 with
        // flags 1 becomes 0xe800, all other bits kept.
        int encoded = 
            ByteArrays.readShort (codeSection.data, rel.offset + 2, littleEndian);
        encoded &= ~0x00001800;
        encoded |= (flags << 11) & 0x00001800;
        ByteArrays.writeShort (codeSection.data, rel.offset + 2, littleEndian, encoded);
    }

    /**
     * Resolves in the object currently being relaxed; addressOf instead resolves in the veneer's
     * own object.
     */
    private LinkedTarget resolveTarget (ElfSymbol symbol) {
        return objectFile.resolve (symbol).target;
    }

    /**
     * Parses the attributes section again on every call; with no section or no CPU architecture
     * tag the level is 0.
     */
    private int computeArchLevel () {
        int armArch = 0;
        if (attributesSection != null) {
            AttributesSection attributes = 
                (AttributesSection) attributesSection.contents;
            Integer value = 
                new ArmArchTagReader (attributes).readArchTag ();
            if (value != null) {
                armArch = mapArchTagToLevel (value.intValue ());
            }
        }
        return armArch;
    }

    /**
     * Tag values above 12 name v7E-M, v8 and later cores and take the v7 level; others throw.
     */
    private int mapArchTagToLevel (int armArchTag) {
        // Only tags 0, 1 and 2 map below level 2, so only they keep cross-state branches on
        // veneers; a negative tag throws.
        switch (armArchTag) {
          case 0: return 0;
          case 1: return 1;
          case 2: return 1;
          case 3: return 2;
          case 4: return 2;
          case 5: return 2;
          case 6: return 3;
          case 7: return 3;
          case 8: return 3;
          case 9: return 3;
          case 10: return 4;
          case 11: return 3;
          case 12: return 3;
          default:
              if (armArchTag > 12) {
                  return 4;
              }
              throw new RuntimeException ();
        }
    }

    /**
     * Walks the pool newest to oldest and returns the first veneer with the same target object (by
     * identity) and mode whose symbol, resolved in its own file, is within branch range of this
     * place; ARM-mode veneers use the ARM range, others the Thumb range.
     */
    private Veneer findExistingVeneer (
        LinkedTarget target, RelocationKind branch, boolean armMode) {
        int veneerCount = veneerPool.size ();
        Veneer [] veneers = new Veneer [veneerCount];
        veneerPool.copyInto (veneers);
        int veneerIndex = veneerCount;
        while (--veneerIndex >= 0) {
            Veneer entry = veneers [veneerIndex];
            if (entry.target == target) {
                if (entry.armMode == armMode) {
                    int distance = addressOf (entry.objectFile, entry.symbol).subtract (placeAddress (branch)).intValue ();
                    boolean ok;
                    if (entry.armMode) {
                        ok = (distance >= -0x02000000 && distance <= 0x01ffffff);
                    } else {
                        ok = (distance >= -0x00400000 && distance <= 0x003fffff);
                    }
                    if (ok) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Grows the section by copying into a new array so the veneer starts on a 4-byte boundary:
     * with 10 bytes of data the end is padded to 12 and the veneer written there, with 8 bytes it
     * goes at 8, and an odd length throws.
     */
    private void appendVeneerBytes (Veneer entry) {
        DataSection section = (DataSection) this.section;
        byte [] sectionData = section.data;
        byte [] newBytes = entry.encode (littleEndian);
        // A section alignment that is not a multiple of 4, such as 2, is raised to the next one,
        // here 4, so the veneer's offset stays 4-aligned once the section is placed.
        if (section.alignment % 4 != 0) {
            section.alignment = 
                Alignment.alignUp (section.alignment, 4);
        }
        int endOffset = sectionData.length;
        int byteNumber = newBytes.length;
        if (endOffset % 4 != 0) {
            if (endOffset % 2 != 0) {
                throw new RuntimeException ();
            }
            endOffset += 2;
            byteNumber += 2;
        }
        byte [] newData = 
            new byte [sectionData.length + byteNumber];
        System.arraycopy (
            sectionData, 0, newData, 0, sectionData.length);
        System.arraycopy (
            newBytes, 0, newData, endOffset, newBytes.length);
        section.data = newData;
        entry.setOffset (endOffset);
    }

    private Address addressOf (ElfObjectFile sourceUnit, ElfSymbol symbol) {
        return new FixedAddress (sourceUnit.resolve (symbol).target.getAddress ().intValue ());
    }
}
