package com.shared.util;

import java.util.HashMap;

/**
 * The names of a link: one array per distinct name, and what is defined under each.
 */
public class SymbolContext {

    HashMap <String, char []> names = new HashMap <String, char []> ();

    HashMap <String, Object> definitions = new HashMap <String, Object> ();

    public char [] intern (char [] name) {
        // The first array seen for a name is kept; later equal arrays are mapped to it.
        char [] known = names.putIfAbsent (new String (name), name);
        return known != null ? known : name;
    }

    public Object lookup (char [] name, int start, int end) {
        // Only name[start, end) is looked up, so a suffix can be left out without trimming the
        // array.
        return definitions.get (new String (name, start, end - start));
    }

    public void define (char [] name, Object value) {
        // A second define under the same name replaces the first value.
        definitions.put (new String (name), value);
    }
}
