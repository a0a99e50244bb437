// Stand-in for the host runtime: a map of header names to values.
package org.mule.runtime.api.util;

import java.util.LinkedHashMap;

/**
 * Keeps one value per key here, unlike Mule's MultiMap, which can hold several values for a key.
 */
public class MultiMap<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;
}
