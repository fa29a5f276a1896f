/*
 * Wraps one object for a relax generator; getContent returns it unchanged.
 */
package com.fenreren.linker.link;

public class LinkUnit {

    Object content;

    public LinkUnit (Object content) {
        this.content = content;
    }

    public Object getContent () {
        return content;
    }
}
