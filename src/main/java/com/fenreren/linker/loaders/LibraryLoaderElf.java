/*
 * Base for ELF library loaders: subclasses supply the relocation resolver, relax generator and ELF
 * loader, and newGenerator hands these out by the requested class. initialize must come before a
 * LinkGenerator request, because that branch reads the environment's linker.
 */
package com.fenreren.linker.loaders;

import elftools.elf.loader.ElfLoader;

import com.fenreren.linker.Linker;
import com.fenreren.linker.LinkerContext;
import com.fenreren.linker.relax.RelaxGenerator;
import com.fenreren.linker.loaders.elf.LinkGenerator;
import com.fenreren.linker.loaders.elf.RelocationResolution;

public abstract class LibraryLoaderElf {

    protected LinkerContext environment;

    public void initialize (LinkerContext environment) {
        this.environment = environment;
    }

    public abstract RelocationResolution newRelocationResolution ();

    public abstract RelaxGenerator newRelaxGenerator ();

    public abstract ElfLoader newElfLoader ();

    protected LinkGenerator createBaseLoader (Linker linker) {
        return new LinkGenerator (linker);
    }

    /**
     * The generic services; null for any other.
     */
    public Object newGenerator (Class requestedService) {
        // Matches class objects by identity, so a subclass or interface of a listed service gets
        // null.
        if (requestedService == RelocationResolution.class) {
            return newRelocationResolution ();
        }
        if (requestedService == RelaxGenerator.class) {
            return newRelaxGenerator ();
        }
        if (requestedService == ElfLoader.class) {
            return newElfLoader ();
        }
        if (requestedService == LinkGenerator.class) {
            return createBaseLoader (environment.linker);
        }
        return null;
    }
}
