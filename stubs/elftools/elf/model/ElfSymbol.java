// Stand-in for the ELF library elftools.elf, which no registry serves.
package elftools.elf.model;

import elftools.elf.ElfVisitor;

public class ElfSymbol {
    public char [] name;

    public int value;

    public int size;

    /** ELF st_info: binding << 4 | type. */
    public int info;

    /** Null when the symbol is undefined. */
    public ElfSection section;

    public boolean isLocal () {
        return info >> 4 == 0;
    }

    public boolean isGlobal () {
        return info >> 4 == 1;
    }

    public boolean isFunction () {
        return getType () == 2;
    }

    public boolean isUndefined () {
        return section == null;
    }

    public int getType () {
        return info & 0xf;
    }

    public boolean isThumb () {
        return isFunction () && (value & 1) != 0;
    }

    public ElfSymbol copy () {
        ElfSymbol copy = new ElfSymbol ();
        copy.name = name;
        copy.value = value;
        copy.size = size;
        copy.info = info;
        copy.section = section;
        return copy;
    }

    public void setSection (ElfSection section) {
        this.section = section;
    }

    public void accept (ElfVisitor visitor) {
        visitor.generateSymbolTableEntry (this);
    }
}
