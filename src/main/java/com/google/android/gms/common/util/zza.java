/*
 * A set that stores each element as both key and value of an ArrayMap, so membership, insertion
 * and removal are key lookups and iteration walks the map's key set.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

@Deprecated
public final class zza<E> extends AbstractSet<E> {
  private final ArrayMap<E, E> map;

  public zza() {
    this.map = new ArrayMap<>();
  }

  public zza(int capacity) {
    this.map = new ArrayMap<>(capacity);
  }

  public final boolean add(E element) {
    // An element already present leaves the map untouched and returns false, which keeps set
    // semantics for duplicates.
    if (this.map.containsKey(element))
      return false;
    this.map.put(element, element);
    return true;
  }

  public final boolean addAll(Collection<? extends E> collection) {
    // Same-type sets merge map to map; the size comparison reports a change, e.g. size 3 plus two
    // elements with one overlap gives 4 > 3, so true.
    if (collection instanceof zza) {
      zza other = (zza) collection;
      int oldSize = size();
      this.map.putAll(other.map);
      return size() > oldSize;
    }
    return super.addAll(collection);
  }

  public final void clear()
  {
    this.map.clear();
  }

  public final boolean contains(Object object)
  {
    return this.map.containsKey(object);
  }

  public final Iterator<E> iterator()
  {
    return this.map.keySet().iterator();
  }

  public final boolean remove(Object object)
  {
    // Checking first lets the return value say whether anything was removed.
    if (!this.map.containsKey(object))
      return false;
    this.map.remove(object);
    return true;
  }

  public final int size()
  {
    return this.map.size();
  }
}
