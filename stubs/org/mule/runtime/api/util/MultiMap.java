/*
 * Stand-in for the host runtime's multi-valued map: only the members that the project calls.
 */
package org.mule.runtime.api.util;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {

  private final List<Map.Entry<K, V>> entries = new ArrayList<>();

  public void put(K key, V value) {
    entries.add(new SimpleImmutableEntry<>(key, value));
  }

  /**
   * @return the first value put under the key, or null.
   */
  public V get(K key) {
    return entries.stream().filter(entry -> entry.getKey().equals(key)).map(Map.Entry::getValue).findFirst().orElse(null);
  }

  public boolean containsKey(K key) {
    return entries.stream().anyMatch(entry -> entry.getKey().equals(key));
  }

  public Set<K> keySet() {
    Set<K> keys = new LinkedHashSet<>();
    entries.forEach(entry -> keys.add(entry.getKey()));
    return keys;
  }

  /**
   * @return one entry per value put, in the order they were put.
   */
  public List<Map.Entry<K, V>> entryList() {
    return entries;
  }
}
