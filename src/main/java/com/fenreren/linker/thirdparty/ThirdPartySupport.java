package com.fenreren.linker.thirdparty;

import com.fenreren.linker.Linker;
import com.fenreren.linker.LinkerContext;
import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.relax.Address;
import com.fenreren.linker.relax.FixedAddress;

public abstract class ThirdPartySupport {

	protected Linker linker;

	// how third-party ARM toolchains name the start and the end of a region
	protected char[] suffixOne = "$$Base".toCharArray();
	protected char[] suffixTwo = "$$Limit".toCharArray();

	public void initialize(LinkerContext boardSetup) {
		linker = boardSetup.linker;
	}

	public abstract LinkedTarget resolveSymbol(char[] name);

	/*
	 * Suffix 1 gives the definition itself, suffix 2 a target at its end;
	 * null when nothing is defined under the unmangled name
	 */
	public LinkedTarget resolveTarget(char[] name, Object definition, int suffixIndex) {
		if (definition == null) {
			return null;
		}
		// Throws ClassCastException when the definition is not a LinkedTarget.
		final LinkedTarget region = (LinkedTarget) definition;
		// Any index other than 1 is treated as suffix 2.
		if (suffixIndex == 1) {
			return region;
		}
		return new LinkedTarget() {
			public Address getAddress() {
				// Start plus size, e.g. 0x8014 + 4 gives 0x8018; read on each call, so it follows
				// any later layout.
				return new FixedAddress(region.getAddress().intValue() + region.getSize());
			}

			// A point, not a region.
			public int getSize() {
				return 0;
			}
		};
	}
}
