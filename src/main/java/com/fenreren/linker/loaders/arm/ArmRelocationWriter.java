/*
 * Patches resolved addresses into ARM and Thumb instruction and data words. applyRelocation casts
 * the entry's type to ArmRelocation and double-dispatches to the matching visit overload. Each
 * visit builds a value from the shared helpers: S is the symbol value with the Thumb bit cleared,
 * A the addend, T the Thumb bit, and P the section allocation address plus the offset, or P
 * rounded down to 4. The visit range-checks that value and writes or masks it into the bytes at
 * the relocation offset through the inherited u1/u2/u4 readers and write/replace writers. GOT,
 * PLT, TLS, copy and glob-dat types throw, and none/ignored types change nothing.
 */
package com.fenreren.linker.loaders.arm;

import elftools.elf.model.RelocationEntry;
import elftools.elf.model.ElfSymbol;
import elftools.elf.relocation.target.ExtendedRelocationTypeVisitor;
import elftools.elf.relocation.target.RelocationTypeVisitor;
import elftools.elf.relocation.target.arm.types.Abs12Relocation;
import elftools.elf.relocation.target.arm.types.Abs32Relocation;
import elftools.elf.relocation.target.arm.types.Abs5Relocation;
import elftools.elf.relocation.target.arm.types.AluPcRelocation;
import elftools.elf.relocation.target.arm.types.ArmRelocation;
import elftools.elf.relocation.target.arm.types.BlxRelocation;
import elftools.elf.relocation.target.arm.types.BranchRelocation;
import elftools.elf.relocation.target.arm.types.CallRelocation;
import elftools.elf.relocation.target.arm.types.CopyRelocation;
import elftools.elf.relocation.target.arm.types.Diff32Relocation;
import elftools.elf.relocation.target.arm.types.GlobDatRelocation;
import elftools.elf.relocation.target.arm.types.GotOffsetRelocation;
import elftools.elf.relocation.target.arm.types.GotRelocation;
import elftools.elf.relocation.target.arm.types.High16Relocation;
import elftools.elf.relocation.target.arm.types.IgnoredRelocation;
import elftools.elf.relocation.target.arm.types.Jump24Relocation;
import elftools.elf.relocation.target.arm.types.Low16Relocation;
import elftools.elf.relocation.target.arm.types.NoneRelocation;
import elftools.elf.relocation.target.arm.types.PcRelImm12Relocation;
import elftools.elf.relocation.target.arm.types.PltRelocation;
import elftools.elf.relocation.target.arm.types.Rel31Relocation;
import elftools.elf.relocation.target.arm.types.Rel32Relocation;
import elftools.elf.relocation.target.arm.types.ThumbCallRelocation;
import elftools.elf.relocation.target.arm.types.ThumbJump11Relocation;
import elftools.elf.relocation.target.arm.types.ThumbJump6Relocation;
import elftools.elf.relocation.target.arm.types.ThumbJump8Relocation;
import elftools.elf.relocation.target.arm.types.ThumbPc8Relocation;
import elftools.elf.relocation.target.arm.types.TlsRelocation;
import elftools.elf.relocation.target.arm.types.Word16Relocation;
import elftools.elf.relocation.target.arm.types.Word32PcRelRelocation;
import elftools.elf.relocation.target.arm.types.Word32Relocation;
import elftools.elf.relocation.target.arm.types.Word8Relocation;

import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.errors.LinkerException;
import com.fenreren.linker.loaders.elf.RelocationSymbol;
import com.fenreren.linker.loaders.elf.RelocationWriter;
import com.fenreren.linker.loaders.elf.ThumbFunctionSymbol;
import com.fenreren.linker.loaders.elf.arm.errors.RelocationException;

/**
 * The <code>ArmRelocationWriter</code> class patches ARM and Thumb relocations into the target.
 * 
 */
public class ArmRelocationWriter
        extends RelocationWriter
        implements RelocationTypeVisitor, ExtendedRelocationTypeVisitor {

    /**
     * Symbol name given at construction; it is used only as context in the unsupported-relocation
     * errors thrown by the GOT, GOT-offset, PLT, TLS, copy and glob-dat visits.
     */
    protected String symbolName;


    public ArmRelocationWriter( String s ) {
        super();
        symbolName = s;
    }


    /**
     * The cast throws ClassCastException for a non-ARM type; accept then calls back the visit
     * overload for the concrete relocation class.
     */
    @Override
    public void applyRelocation( RelocationEntry relocation ) {
        ( (ArmRelocation)relocation.type ).accept( this );
    }


    /**
     * Nothing is written, so the target bytes keep their assembled contents.
     */
    @Override
    public void visit( NoneRelocation sect ) {
    }


    /**
     * Shares the 24-bit ARM branch encoding with the call, jump24 and conditional BLX cases.
     */
    @Override
    public void visit( BranchRelocation reloc ) {
        // B relocation
        writeBranch24( reloc );
    }


    /**
     * Writes (S + A) | T, so a word pointing at a Thumb function gets bit 0 back after
     * resolveSymbolValue cleared it.
     */
    @Override
    public void visit( Word32Relocation reloc ) {
        // word32 relocation
        writeU4( reloc.location.offset, computeValueWithThumbBit( reloc ) );
    }


    /**
     * Writes ((S + A) | T) - P with no range check, since the whole 32-bit word holds the result.
     */
    @Override
    public void visit( Word32PcRelRelocation reloc ) {
        // word32 pcrel relocation
        writeU4( reloc.location.offset, computePcRelativeValue( reloc ) );
    }


    @Override
    public void visit( PcRelImm12Relocation reloc ) {
        // word32_12 relocation
        int offset = reloc.location.offset;
        // Signed S + A - P without the Thumb bit; its sign decides the U bit below.
        int value = computeRelativeValue( reloc );
        // splitting
        splitImmediate( Math.abs( value ), -1 );
        // With -1 as second argument the loop in splitImmediate never runs, so pendingImmediate is
        // just |value| and this checks the plain magnitude.
        if ( pendingImmediate > 4095 ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        // The mask clears the 12-bit offset field (bits 0-11) and the U bit (bit 23) before the
        // magnitude is ORed in; & binds tighter than |. Example: value -20 gives field 0x014 with
        // U left clear, so the offset is subtracted.
        int result = u4( offset ) & ( ~ ( 0x00800FFF ) ) | pendingImmediate;
        // setting the U-bit (bit index 23)
        if ( value >= 0 ) {
            result |= 0x00800000;
        }
        writeU4( offset, result );
    }


    @Override
    public void visit( Word16Relocation reloc ) {
        // word16 relocation
        int symVal = computeSymbolValue( reloc );
        // Accepted range is -32768 to 65535, so both signed and unsigned halfword values pass.
        if ( ( symVal < Short.MIN_VALUE ) || ( symVal > 0xFFFF ) ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        writeU2( reloc.location.offset, symVal );
    }


    @Override
    public void visit( Abs12Relocation reloc ) {
        // absolute 12-bit offset with U-bit
        int symVal = computeSymbolValue( reloc );
        // Example: symVal -5 gives part 5, and the U bit below ends up clear.
        int part = ( Math.abs( symVal ) & 0xFFF );
        // The magnitude must fit 12 bits; a negative value is written with the U-bit cleared.
        if ( Math.abs( symVal ) > 0xFFF ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        int result = u4( reloc.location.offset ) & ( ~ ( 0x00800FFF ) ) | part;
        // setting the U-bit (bit index 23)
        if ( symVal >= 0 ) {
            result |= 0x00800000;
        } else {
            result &= ( ~ ( 0x00800000 ) );
        }
        writeU4( reloc.location.offset, result );
    }


    @Override
    public void visit( Abs5Relocation reloc ) {
        // rel_5
        int toWrite = ( computeSymbolValue( reloc ) & 0x7C ) >> 2;
        toWrite = ( toWrite << 6 ) & 0x7C0;
        replaceU2( reloc, 0x7C0, toWrite );
    }


    @Override
    public void visit( Word8Relocation reloc ) {
        // word8 relocation
        int symVal = computeSymbolValue( reloc );
        // Accepts -128 to 255, covering signed and unsigned bytes.
        if ( ( symVal < Byte.MIN_VALUE ) || ( symVal > 0xFF ) ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        writeU1( reloc.location.offset, symVal );
    }


    @Override
    public void visit( ThumbCallRelocation reloc ) {
        // bl relocation, target address
        // X bit set to 1 in the second halfword selects BLX, whose offset is taken from the
        // word-aligned PC; only then must the resolved target address be a multiple of 4.
        boolean blx = ( ( u2( reloc.location.offset + 2 ) & 0x1800 ) >>> 11 ) == 1;
        // BLX measures from P rounded down to 4 while BL uses P itself; both include the Thumb bit
        // in S + A.
        int symVal = blx ? computeAlignedPcRelativeValue( reloc ) : computePcRelativeValue( reloc );
        if ( ( symVal < -4194304 ) || ( symVal > 4194303 ) ) // -4194304 =
                                                             // 0xFFC00000 and
                                                             // 4194303 =
                                                             // 0x003FFFFF
        {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        if ( blx ) {
            // resolveSymbolValue clears the Thumb bit, so the alignment test sees the plain target
            // address.
            int targetAddress = resolveSymbolValue( reloc );
            if ( targetAddress % 4 != 0 ) {
                throw new RelocationException().misaligned( reloc.location.toString(), 4 );
            }
        }
        // The high field is bits 12-22 of the offset and the low field bits 1-11; each is cut to
        // 11 bits and merged under the kept top bits 0xF800 of its halfword. Example: symVal
        // 0x1234 gives high 0x001 and low 0x11A.
        int high = symVal >> 12;
        int low = symVal >> 1;
        int reg = u2( reloc.location.offset );
        reg = reg & 0xF800;
        reg = reg | ( high & 0x07FF );
        writeU2( reloc.location.offset, reg );
        reg = u2( reloc.location.offset + 2 );
        reg = reg & 0xF800;
        reg = reg | ( low & 0x07FF );
        writeU2( reloc.location.offset + 2, reg );
    }


    @Override
    public void visit( ThumbPc8Relocation reloc ) {
        // rel_8
        int toWrite = ( computeAlignedRelativeValue( reloc ) & 0x3FC ) >> 2;
        toWrite &= 0xFF;
        replaceU2( reloc, 0xFF, toWrite );
    }


    @Override
    public void visit( CallRelocation reloc ) {
        // bl relocation
        writeBranch24( reloc );
    }


    /**
     * Condition nibble 15 (0b1111) marks the ARM-state BLX immediate encoding; any other condition
     * takes the ordinary 24-bit branch path.
     */
    @Override
    public void visit( BlxRelocation reloc ) {
        // blx relocation
        if ( ( ( u4( reloc.location.offset ) & 0xF0000000 ) >>> 28 ) == 15 ) {
            writeBlx( reloc );
        } else {
            writeBranch24( reloc );
        }
    }


    @Override
    public void visit( Jump24Relocation reloc ) {
        // jump24
        writeBranch24( reloc );
    }


    /**
     * Written exactly like a word32 relocation: (S + A) | T.
     */
    @Override
    public void visit( Diff32Relocation reloc ) {
        // diff32
        writeU4( reloc.location.offset, computeValueWithThumbBit( reloc ) );
    }


    @Override
    public void visit( Rel31Relocation reloc ) {
        // 31-bit relative relocation
        int symVal = computePcRelativeValue( reloc );
        // Range is -2^30 to 2^30 - 1, the signed 31-bit range; the mask Integer.MAX_VALUE
        // (0x7FFFFFFF) passed to replaceU4 covers bits 0-30 and excludes bit 31.
        if ( ( symVal < ( -1 * 1024 * 1024 * 1024 ) ) || ( symVal > ( 1024 * 1024 * 1024 - 1 ) ) ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        replaceU4( reloc, Integer.MAX_VALUE, symVal );
    }


    @Override
    public void visit( Abs32Relocation reloc ) {
        // Only S + A is written; unlike word32, the Thumb bit is not ORed in.
        writeU4( reloc.location.offset, computeSymbolValue( reloc ) );
    }


    /**
     * Writes S + A - P without the Thumb bit and without a range check.
     */
    @Override
    public void visit( Rel32Relocation reloc ) {
        // word32 relocation
        writeU4( reloc.location.offset, computeRelativeValue( reloc ) );
    }


    @Override
    public void visit( AluPcRelocation relocation ) {
        // pc-relative rotated immediate relocation
        int value = computePcRelativeValue( relocation );
        // As in the PC-relative load case, the -1 argument leaves splitImmediate's loop unused, so
        // rotImm is |value|.
        splitImmediate( Math.abs( value ), -1 );
        int rotImm = pendingImmediate;
        // 0xFE1FFFFF clears only the opcode field, bits 21-24; the condition, registers and other
        // flags stay.
        int result = u4( relocation.location.offset ) & 0xFE1FFFFF; // mask
                                                                     // the
                                                                     // fields
                                                                     // to
                                                                     // overwrite
        // opcode: 4 for a positive value, 2 otherwise
        int uValue = ( value >= 0 ) ? 4 : 2;
        // 4 and 2 are the ARM data-processing opcodes ADD and SUB, so the sign of the offset is
        // carried by the opcode and the immediate holds the magnitude.
        result = result | ( ( uValue << 21 ) & 0x01E00000 ); // overwrite
                                                             // bits
                                                             // 21-24
        result = result & ( ~ ( 0xFFF ) ); // reset immed
        // Null unless the magnitude is an 8-bit constant shifted left by an even amount; 0x400
        // encodes as 0xB01, while 0x101 gives null and the relocation fails.
        Integer rotatedimm = encodeRotatedImmediate( rotImm );
        if ( rotatedimm == null ) {
            throw new RelocationException().unencodableImmediate( relocation.location.toString(), rotImm );
        }
        result = result | ( rotatedimm.intValue() & 0xFFF );
        writeU4( relocation.location.offset, result );
    }


    @Override
    public void visit( ThumbJump11Relocation reloc ) {
        // rel_11
        int offset = computeRelativeValue( reloc );
        // Range -2048 to 2046: a signed 12-bit even offset.
        if ( ( offset < -2048 ) || ( offset > 2046 ) ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        // thumbBit is 0 both for ARM targets and for symbols not resolved to a Thumb function, and
        // both are rejected here.
        if ( thumbBit( reloc ) == 0 ) {
            throw new RelocationException().notThumbTarget( reloc.location.toString() );
        }
        // The field is bits 1-11 of the offset; -4 gives 0xFFC and a field of 0x7FE.
        replaceU2( reloc, 0x7FF, ( ( offset & 0xFFE ) >> 1 ) & 0x7FF );
    }


    @Override
    public void visit( ThumbJump8Relocation reloc ) {
        // rel_8
        int offset = computeRelativeValue( reloc );
        // Signed 9-bit even range; -4 gives 0x1FC and a field of 0xFE.
        if ( ( offset < -256 ) || ( offset > 254 ) ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        replaceU2( reloc, 0xFF, ( ( offset & 0x1FE ) >> 1 ) & 0xFF );
    }


    @Override
    public void visit( IgnoredRelocation sect ) {
    }


    /**
     * This visit and the GOT-offset, PLT, TLS, copy and glob-dat visits all abort with the symbol
     * name and the relocation text instead of patching.
     */
    @Override
    public void visit( GotRelocation sect ) {
        throw new RelocationException().unsupportedRelocation( symbolName, sect.toString() );
    }


    @Override
    public void visit( GotOffsetRelocation reloc ) {
        throw new RelocationException().unsupportedRelocation( symbolName, reloc.toString() );
    }


    @Override
    public void visit( PltRelocation reloc ) {
        throw new RelocationException().unsupportedRelocation( symbolName, reloc.toString() );
    }


    @Override
    public void visit( TlsRelocation reloc ) {
        throw new RelocationException().unsupportedRelocation( symbolName, reloc.toString() );
    }


    @Override
    public void visit( ThumbJump6Relocation reloc ) {
        // rel_6
        int offset = computeRelativeValue( reloc );
        // Only even offsets 0 to 126 pass; any bit outside 0x7E fails, including the sign bits of
        // a backward offset.
        if ( ( offset & ( ~ ( 0x7E ) ) ) != 0 ) {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        // Bit 6 of the offset goes to bit 9 and bits 1-5 go to bits 3-7; offset 0x42 becomes
        // 0x208.
        offset = ( ( offset >>> 6 & 0x1 ) << 9 ) | ( ( offset >>> 1 & 0x1F ) << 3 );
        replaceU2( reloc, 0x1F << 3 | 1 << 9, offset );
    }


    @Override
    public void visit( CopyRelocation reloc ) {
        throw new RelocationException().unsupportedRelocation( symbolName, reloc.toString() );
    }


    @Override
    public void visit( GlobDatRelocation reloc ) {
        throw new RelocationException().unsupportedRelocation( symbolName, reloc.toString() );
    }


    @Override
    public void visit( Low16Relocation reloc ) {
        // lower half-word
        int value = computeValueWithThumbBit( reloc );
        // The low 16 bits are split into a 12-bit part written under mask 0xFFF and a 4-bit part
        // (bits 12-15) written under mask 0xF; 0x12345679 gives 0x679 and 0x5.
        int lo16 = value & 0x0000FFFF;
        int hi16 = ( lo16 >>> 12 ) & 0xF;
        lo16 &= 0xFFF;
        replaceU2( reloc, 0, 0xFFF, lo16 );
        replaceU2( reloc, 2, 0xF, hi16 );
    }


    @Override
    public void visit( High16Relocation reloc ) {
        // upper half-word
        int value = ( computeSymbolValue( reloc ) & 0xFFFF0000 );
        int lo16 = value >>> 16;
        int hi16 = ( lo16 >>> 12 ) & 0xF;
        lo16 &= 0xFFF;
        replaceU2( reloc, 0, 0xFFF, lo16 );
        replaceU2( reloc, 2, 0xF, hi16 );
    }


    /**
     * Relative branch to P: the offset must lie within plus or minus 32 MiB and be a multiple of
     * 4. For -8 the unsigned shift gives 0x3FFFFFFE, whose low 24 bits 0xFFFFFE are word offset
     * -2.
     */
    private void writeBranch24( ArmRelocation reloc ) {
        int computedValue = computePcRelativeValue( reloc );
        if ( ( computedValue < -33554432 ) || ( computedValue > 33554431 ) ) // -33554432
                                                                            // =
                                                                            // 0xFE000000
                                                                            // and
                                                                            // 33554431
                                                                            // =
                                                                            // 0x01FFFFFF
        {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        // An odd result, such as one carrying a set Thumb bit, fails this check as well.
        if ( computedValue % 4 != 0 ) {
            throw new RelocationException().misaligned( reloc.location.toString(), 4 );
        } else {
            replaceU4( reloc, 0xFFFFFF, computedValue >>> 2 );
        }
    }


    /**
     * Builds the whole word: 0xFA000000 supplies condition 0b1111 and the BLX marker, bits 0-23
     * hold offset >> 2, and bit 24 (H) holds bit 1 of the offset, so halfword-aligned Thumb
     * targets are reachable. Offset 6 gives 0xFB000001.
     */
    private void writeBlx( ArmRelocation reloc ) {
        int computedValue = computePcRelativeValue( reloc );
        if ( ( computedValue < -33554432 ) || ( computedValue > 33554431 ) ) // -33554432
                                                                            // =
                                                                            // 0xFE000000
                                                                            // and
                                                                            // 33554431
                                                                            // =
                                                                            // 0x01FFFFFF
        {
            throw new LinkerException().relocationOutOfRange( reloc.location.toString() );
        }
        int rel24;
        rel24 = 0xFA000000 | ( ( computedValue >> 2 ) & 0xFFFFFF ) | ( ( ( computedValue >> 1 & 0x1 ) << 24 ) & 0x01000000 );
        writeU4( reloc.location.offset, rel24 );
    }


    // remainder left by the last call to splitImmediate
    private int pendingImmediate;


    /**
     * Splits off one rotated 8-bit chunk per round; the remainder is left in
     * <code>pendingImmediate</code>.
     */
    private int splitImmediate( int value, int unusedrotimm ) {
        int bitIndex;
        int result = 0;
        int immed8, rotation;
        int valueToSplit = value;
        int round = -1;
        // Runs unusedrotimm + 1 rounds. Each round finds the highest set bit pair, keeps the 8
        // bits ending there with their rotation as the result, and clears them from valueToSplit.
        // With -1, as both callers pass, no round runs, result stays 0 and pendingImmediate equals
        // value.
        while ( ( ++round ) <= unusedrotimm ) {
            if ( valueToSplit == 0 ) {
                rotation = 0;
            } else {
                // Find the highest bit pair having a bit set in the 32 bits long value
                bitIndex = 32;
                while ( ( --bitIndex >= 0 ) ) {
                    if ( ( valueToSplit & ( 0x3 << bitIndex ) ) != 0 ) {
                        break;
                    }
                }
                // We truncate the number so that only 8 bits are kept
                // horizontally.
                rotation = bitIndex - 6;
                // Values under 0x100 come out unrotated.
                if ( rotation < 0 ) {
                    rotation = 0;
                }
            }
            int chunkOf8 = ( valueToSplit & ( 0xFF << rotation ) );
            // The rotation field (32 - rotation) / 2 is added only for chunks above 255; 0x400
            // gives rotation 4, chunk 0x40 and immed8 0xE40.
            immed8 = ( chunkOf8 >> rotation ) | ( ( ( chunkOf8 <= 255 ) ? 0 : ( 32 - rotation ) / 2 ) << 8 );
            result = immed8;
            valueToSplit &= ( ~ ( chunkOf8 ) );
        }
        pendingImmediate = valueToSplit;
        return result;
    }


    protected int computeSymbolValue( ArmRelocation relocation ) {
        // S + A without the Thumb bit.
        return resolveSymbolValue( relocation ) + getAddend( relocation );
    }


    protected int computePcRelativeValue( ArmRelocation relocation ) {
        // + binds tighter than |, so this is ((S + A) | T) - P.
        return ( resolveSymbolValue( relocation ) + getAddend( relocation ) | thumbBit( relocation ) ) - pcAddress( relocation );
    }


    /**
     * Same as the previous helper, with P rounded down to a multiple of 4, which is the base that
     * Thumb BLX uses.
     */
    protected int computeAlignedPcRelativeValue( ArmRelocation relocation ) {
        return ( resolveSymbolValue( relocation ) + getAddend( relocation ) | thumbBit( relocation ) ) - alignedPcAddress( relocation );
    }


    protected int computeValueWithThumbBit( ArmRelocation relocation ) {
        return resolveSymbolValue( relocation ) + getAddend( relocation ) | thumbBit( relocation );
    }


    /**
     * S + A - P; neither this nor the aligned variant below adds the Thumb bit.
     */
    protected int computeRelativeValue( ArmRelocation relocation ) {
        return resolveSymbolValue( relocation ) + getAddend( relocation ) - pcAddress( relocation );
    }


    protected int computeAlignedRelativeValue( ArmRelocation relocation ) {
        return resolveSymbolValue( relocation ) + getAddend( relocation ) - alignedPcAddress( relocation );
    }


    /**
     * Returns bit 0 of the raw symbol address only when the target is a ThumbFunctionSymbol whose
     * descriptor reports Thumb; every other symbol gives 0.
     */
    private int thumbBit( ArmRelocation relocation ) {
        ElfSymbol symbol = relocation.location.symbol;
        RelocationSymbol rsymb = linkerContext.getRelocationSymbol( symbol );
        if ( rsymb.target != null && rsymb.target instanceof ThumbFunctionSymbol &&
        ( (ThumbFunctionSymbol)rsymb.target ).descriptor.isThumb() ) {
            return getSymbolAddress( symbol ) & 1;
        } else {
            return 0;
        }
    }


    // Returns the symbol address, with the Thumb bit cleared for Thumb functions
    private int resolveSymbolValue( ArmRelocation relocation ) {
        ElfSymbol symbol = relocation.location.symbol;
        LinkedTarget tgt = linkerContext.getRelocationSymbol( symbol ).target;
        // Discarded target: absolute kinds resolve to 0, and PC-relative ones resolve to P so that
        // S - P cancels and only the addend remains. Any other kind fails as out of range.
        if ( tgt != null && linker().isDiscarded( tgt ) ) {
            ArmRelocation.Kind kind = relocation.getKind();
            switch ( kind ) {
                case absolute:
                    return 0;
                case pcRelative:
                    return pcAddress( relocation );
                default:
                    throw new LinkerException().relocationOutOfRange( relocation.location.toString() );
            }
        }
        int address = getSymbolAddress( symbol );
        // Bit 0 is cleared so offsets and alignment checks see the real instruction address;
        // helpers that need the Thumb bit OR it back through thumbBit.
        if ( tgt != null && tgt instanceof ThumbFunctionSymbol ) {
            if ( ( (ThumbFunctionSymbol)tgt ).descriptor.isThumb() ) {
                return address & ( ~ ( 1 ) );
            }
        }
        return address;
    }


    public int getAddend( ArmRelocation relocation ) {
        // The entry computes its own addend from the section and base indices inherited from the
        // superclass.
        return relocation.location.getAddend( sectionIndex, baseIndex );
    }


    /**
     * Current program counter is the address of the WORD being patched.
     */
    private int pcAddress( ArmRelocation relocation ) {
        // Example: a section allocated at 0x8000 and offset 0x10 give P = 0x8010.
        return linkerContext.getSection( sectionIndex ).getAllocation().getAddress() + relocation.location.offset;
    }


    /**
     * Same as previous method, but 4 bytes aligned (!)
     */
    private int alignedPcAddress( ArmRelocation relocation ) {
        // Example: P = 0x8006 becomes 0x8004.
        return pcAddress( relocation ) & 0xFFFFFFFC;
    }


    /**
     * Based on unsigned 32-bit immediate data, this method
     * computes the rotation and the 8-bit value that build a 12-bits ARM
     * immediate operand. In case of success a non null
     * Integer is returned.
     * In case the data can not be encoded in that format,
     * a null instance is returned.
     * 
     * @param value
     */
    private Integer encodeRotatedImmediate( int value ) {
        if ( value == 0 ) {
            return new Integer( 0 );
        }
        int rot = 0;
        // Strips trailing zero bit pairs and counts them in rot; value is non-zero here, so the
        // loop ends.
        while ( ( value & 3 ) == 0 ) {
            value >>>= 2;
            rot++;
        }
        // the 24 left most bits needs to be set to 0 in
        // order to match the 12-bits operand
        if ( ( value & 0xFFFFFF00 ) != 0 ) {
            return null;
        }
        // A left shift by 2k equals a right rotation by 32 - 2k, stored as 16 - k in the 4-bit
        // rotate field; 0x400 gives k = 5, field 11 and result 0xB01.
        if ( rot == 0 ) {
            rot = 0;
        } else {
            rot = 16 - rot;
        }
        return new Integer( ( rot << 8 ) | value );
    }
}
