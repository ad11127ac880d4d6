/*
 * Builds small unmodifiable maps and sets from fixed arguments. Each builder fills a fresh mutable
 * container from newSet or newMap and then wraps it, so callers cannot change it. The container
 * depends on size: up to 256 entries use the ArrayMap-backed zza set or an ArrayMap, and larger
 * sizes use a hashed collection.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class zzf
{
  /**
   * A repeated key makes the second put overwrite the first, leaving a one-entry map.
   */
  public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2)
  {
    Map<K, V> map = newMap(2, false);
    map.put(key1, value1);
    map.put(key2, value2);
    return Collections.unmodifiableMap(map);
  }

  public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2, K key3, V value3, K key4, V value4, K key5, V value5, K key6, V value6)
  {
    Map<K, V> map = newMap(6, false);
    map.put(key1, value1);
    map.put(key2, value2);
    map.put(key3, value3);
    map.put(key4, value4);
    map.put(key5, value5);
    map.put(key6, value6);
    return Collections.unmodifiableMap(map);
  }

  /**
   * Duplicate arguments collapse, so the result may hold fewer than three elements.
   */
  public static <T> Set<T> zza(T element1, T element2, T element3)
  {
    Set<T> set = newSet(3, false);
    set.add(element1);
    set.add(element2);
    set.add(element3);
    return Collections.unmodifiableSet(set);
  }

  public static <T> Set<T> zzb(T... elements)
  {
    // Lengths 0 and 1 return the shared empty set and a singleton. Other lengths fill a sized set,
    // and length 3 reuses the three-argument builder.
    switch (elements.length)
    {
    case 0:
      return Collections.emptySet();
    case 1:
      return Collections.singleton(elements[0]);
    case 2:
    {
      Set<T> set = newSet(2, false);
      set.add(elements[0]);
      set.add(elements[1]);
      return Collections.unmodifiableSet(set);
    }
    case 3:
      return zza(elements[0], elements[1], elements[2]);
    case 4:
    {
      Set<T> set = newSet(4, false);
      set.add(elements[0]);
      set.add(elements[1]);
      set.add(elements[2]);
      set.add(elements[3]);
      return Collections.unmodifiableSet(set);
    }
    default:
    {
      // For example, 10 elements get a zza of capacity 10, while 300 elements get a HashSet(300,
      // 1.0).
      Set<T> set = newSet(elements.length, false);
      Collections.addAll(set, elements);
      return Collections.unmodifiableSet(set);
    }
    }
  }

  /**
   * The boolean parameter is never read.
   */
  private static <T> Set<T> newSet(int capacity, boolean unused)
  {
    if (capacity <= 256)
      return new zza<>(capacity);
    return new HashSet<>(capacity, 1.0F);
  }

  /**
   * Same 256 threshold as newSet: ArrayMap for small maps, HashMap with load factor 1.0 beyond it.
   */
  private static <K, V> Map<K, V> newMap(int capacity, boolean unused)
  {
    if (capacity <= 256)
      return new ArrayMap<>(capacity);
    return new HashMap<>(capacity, 1.0F);
  }
}
