// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.relocation.target;

import elftools.elf.relocation.target.arm.types.Abs32Relocation;
import elftools.elf.relocation.target.arm.types.CopyRelocation;
import elftools.elf.relocation.target.arm.types.GlobDatRelocation;
import elftools.elf.relocation.target.arm.types.GotOffsetRelocation;
import elftools.elf.relocation.target.arm.types.GotRelocation;
import elftools.elf.relocation.target.arm.types.IgnoredRelocation;
import elftools.elf.relocation.target.arm.types.NoneRelocation;
import elftools.elf.relocation.target.arm.types.PltRelocation;
import elftools.elf.relocation.target.arm.types.Rel32Relocation;
import elftools.elf.relocation.target.arm.types.TlsRelocation;
import elftools.elf.relocation.target.arm.types.Word16Relocation;
import elftools.elf.relocation.target.arm.types.Word32PcRelRelocation;
import elftools.elf.relocation.target.arm.types.Word32Relocation;
import elftools.elf.relocation.target.arm.types.Word8Relocation;

public interface RelocationTypeVisitor {
    void visit (NoneRelocation relocation);
    void visit (IgnoredRelocation relocation);
    void visit (Abs32Relocation relocation);
    void visit (Rel32Relocation relocation);
    void visit (Word8Relocation relocation);
    void visit (Word16Relocation relocation);
    void visit (Word32Relocation relocation);
    void visit (Word32PcRelRelocation relocation);
    void visit (GotRelocation relocation);
    void visit (GotOffsetRelocation relocation);
    void visit (PltRelocation relocation);
    void visit (TlsRelocation relocation);
    void visit (CopyRelocation relocation);
    void visit (GlobDatRelocation relocation);
}
