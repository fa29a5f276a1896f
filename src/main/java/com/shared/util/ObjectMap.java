/*
 * A HashMap from Object to Object with nothing added.
 */
package com.shared.util;

import java.util.HashMap;

public class ObjectMap extends HashMap <Object, Object> {
}
