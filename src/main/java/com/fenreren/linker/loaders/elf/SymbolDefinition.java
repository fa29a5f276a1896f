package com.fenreren.linker.loaders.elf;

import elftools.elf.model.ElfSymbol;
import elftools.elf.model.Segment;

import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.relax.Address;
import com.fenreren.linker.relax.FixedAddress;

/**
 * A symbol defined in a section; its address is read when asked, so a later layout or Thumb
 * marking is seen.
 */
public class SymbolDefinition extends LinkedTarget {

    ElfSymbol symbol;

    Segment handle;

    public SymbolDefinition (ElfObjectFile objectFile, ElfSymbol symbol, Segment handle) {
        this.symbol = symbol;
        this.handle = handle;
    }

    public Address getAddress () {
        // The address is the segment address plus the symbol value: with text at 0x8000, thumb_fn
        // (value 12) gives 0x800c; the low bit is kept as given.
        return new FixedAddress (handle.getAddress () + symbol.value);
    }

    public int getSize () {
        return symbol.size;
    }
}
