// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.loader.arm;

import elftools.elf.loader.ElfLoader;
import com.shared.util.SymbolContext;
import com.fenreren.linker.errors.ErrorLog;

public class ArmElfLoader extends ElfLoader {
    String architecture;

    SymbolContext names;

    ErrorLog errors;

    public ArmElfLoader (String architecture, SymbolContext names, ErrorLog errors) {
        this.architecture = architecture;
        this.names = names;
        this.errors = errors;
    }

    public String getArchitecture () {
        return architecture;
    }
}
