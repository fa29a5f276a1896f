/*
 * A growable object array whose backing array is public; only the first size() slots are elements.
 */
package com.shared.util;

import java.util.Arrays;

public class ObjectList {

    public Object [] elements = new Object [8];

    int count;

    public void add (Object element) {
        if (count == elements.length) {
            // Doubles when full, so capacity 8 grows to 16 on the ninth add.
            elements = Arrays.copyOf (elements, count * 2);
        }
        elements [count++] = element;
    }

    public int size () {
        return count;
    }

    public void copyInto (Object [] target) {
        System.arraycopy (elements, 0, target, 0, count);
    }
}
