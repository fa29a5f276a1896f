/*
 * Resolves linker symbol names for ARM by stripping one of two inherited suffixes and looking up
 * the remaining base name. initialize must run first, because it builds the two reserved prefixes
 * that resolveSymbol rejects outright.
 */
package com.fenreren.linker.thirdparty;

import com.shared.util.CharArrays;
import com.fenreren.linker.link.LinkedTarget;
import com.fenreren.linker.LinkerContext;

public class ThirdPartySupportARM extends ThirdPartySupport {

	private char[] iceteaPrefix;
	private char[] vendorPrefix;
	
	@Override
	public void initialize(LinkerContext boardSetup) {
		super.initialize(boardSetup);

		// prepare prefixes
		String symbolPrefix = boardSetup.getOptions().symbolPrefix;
		String prefix = symbolPrefix != null ? symbolPrefix : "";
		// A null symbol prefix counts as empty, so the reserved prefixes then start directly with
		// the double underscore.
		iceteaPrefix = (new StringBuffer(prefix).append(new char[] { '_', '_', 'i', 'c', 'e', 't', 'e', 'a', '_', '_' }).toString().toCharArray());
		vendorPrefix = (new StringBuffer(prefix).append(new char[] { '_', '_', 'i', 's', '2', 't', '_' }).toString().toCharArray());
	}

	public LinkedTarget resolveSymbol(char[] name) {
		LinkedTarget lSymbol;	
		
		/* symbols starting with one of the internal prefixes are never resolved here */
		if (CharArrays.startsWith(name, vendorPrefix) || CharArrays.startsWith(name, iceteaPrefix)) {
			return null;
		}
		
		// The suffixes are tried in a fixed order, so a name matching both resolves with index 1.
		lSymbol = this.resolveMangledSymbol(name, suffixOne, 1);
		if (lSymbol != null) {
			return lSymbol;
		}
		
		lSymbol = this.resolveMangledSymbol(name, suffixTwo, 2);
		if (lSymbol != null) {
			return lSymbol;
		}
		
		return null;
	}

	/*
	 * Resolves a symbol that ends with the given suffix
	 * and has no "$$" sequence before that suffix
	 */
	private LinkedTarget resolveMangledSymbol(char[] name, char[] suffix, int suffixIndex) {
		// This is negative only when the name is shorter than the suffix. endsWith then fails
		// first, and the short-circuit skips the "$$" search.
		int l_lengthToCheck = name.length - suffix.length;
		if ( (CharArrays.endsWith(name, suffix)) &&
			 (CharArrays.indexOf(name, new char[] { '$', '$' }, 0, l_lengthToCheck) == -1) )
		{
			// Only the part of the name before the suffix is looked up.
			return this.resolveTarget(name, linker.symbolTable.lookup(name, 0, l_lengthToCheck), suffixIndex);
		}	
		
		return null;
	}
}
