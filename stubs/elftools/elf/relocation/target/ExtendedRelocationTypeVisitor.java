// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.relocation.target;

import elftools.elf.relocation.target.arm.types.Abs12Relocation;
import elftools.elf.relocation.target.arm.types.Abs5Relocation;
import elftools.elf.relocation.target.arm.types.AluPcRelocation;
import elftools.elf.relocation.target.arm.types.BlxRelocation;
import elftools.elf.relocation.target.arm.types.BranchRelocation;
import elftools.elf.relocation.target.arm.types.CallRelocation;
import elftools.elf.relocation.target.arm.types.Diff32Relocation;
import elftools.elf.relocation.target.arm.types.High16Relocation;
import elftools.elf.relocation.target.arm.types.Jump24Relocation;
import elftools.elf.relocation.target.arm.types.Low16Relocation;
import elftools.elf.relocation.target.arm.types.PcRelImm12Relocation;
import elftools.elf.relocation.target.arm.types.Rel31Relocation;
import elftools.elf.relocation.target.arm.types.ThumbCallRelocation;
import elftools.elf.relocation.target.arm.types.ThumbJump11Relocation;
import elftools.elf.relocation.target.arm.types.ThumbJump6Relocation;
import elftools.elf.relocation.target.arm.types.ThumbJump8Relocation;
import elftools.elf.relocation.target.arm.types.ThumbPc8Relocation;

public interface ExtendedRelocationTypeVisitor extends RelocationTypeVisitor {
    void visit (BranchRelocation relocation);
    void visit (CallRelocation relocation);
    void visit (BlxRelocation relocation);
    void visit (Jump24Relocation relocation);
    void visit (ThumbCallRelocation relocation);
    void visit (ThumbJump6Relocation relocation);
    void visit (ThumbJump8Relocation relocation);
    void visit (ThumbJump11Relocation relocation);
    void visit (ThumbPc8Relocation relocation);
    void visit (Abs5Relocation relocation);
    void visit (Abs12Relocation relocation);
    void visit (AluPcRelocation relocation);
    void visit (PcRelImm12Relocation relocation);
    void visit (Rel31Relocation relocation);
    void visit (Diff32Relocation relocation);
    void visit (Low16Relocation relocation);
    void visit (High16Relocation relocation);
}
