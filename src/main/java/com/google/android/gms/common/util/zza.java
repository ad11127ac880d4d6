package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set backed by an ArrayMap that maps each element to itself, so membership and iteration follow
 * the map's keys.
 */
@Deprecated
public final class zza<E> extends AbstractSet<E> {
  private final ArrayMap<E, E> zzaJC;

  public zza() {
    this.zzaJC = new ArrayMap<>();
  }

  public zza(int capacity) {
    this.zzaJC = new ArrayMap<>(capacity);
  }

  public final boolean add(E element) {
    // Checking first keeps an existing entry untouched and lets add report false for a duplicate.
    if (this.zzaJC.containsKey(element))
      return false;
    this.zzaJC.put(element, element);
    return true;
  }

  public final boolean addAll(Collection<? extends E> collection) {
    if (collection instanceof zza) {
      zza other = (zza) collection;
      int oldSize = size();
      // Merging the backing maps directly; a grown size is the only sign that at least one new
      // element arrived.
      this.zzaJC.putAll(other.zzaJC);
      return size() > oldSize;
    }
    return super.addAll(collection);
  }

  public final void clear()
  {
    this.zzaJC.clear();
  }

  public final boolean contains(Object object)
  {
    return this.zzaJC.containsKey(object);
  }

  public final Iterator<E> iterator()
  {
    return this.zzaJC.keySet().iterator();
  }

  public final boolean remove(Object object)
  {
    // The prior lookup is what lets remove return false when the element is absent.
    if (!this.zzaJC.containsKey(object))
      return false;
    this.zzaJC.remove(object);
    return true;
  }

  public final int size()
  {
    return this.zzaJC.size();
  }
}
