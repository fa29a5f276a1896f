// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.output;

import elftools.elf.model.ElfExecutableUnit;
import elftools.elf.model.ElfSection;
import elftools.elf.model.ElfSymbol;
import java.util.Vector;

public class OutputElfUnit {
    public ElfExecutableUnit header = new ElfExecutableUnit ();

    public Vector sections = new Vector ();

    public Vector symbols = new Vector ();

    public void addSection (ElfSection section) {
        sections.add (section);
    }

    public void addSymbol (ElfSymbol symbol) {
        symbols.add (symbol);
    }
}
