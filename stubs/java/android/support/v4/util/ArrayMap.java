// Stand-in for the Android support library's ArrayMap (not served by the reachable registries):
// a Map whose work a java.util.HashMap does.
package android.support.v4.util;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
  public ArrayMap() {
  }

  public ArrayMap(int capacity) {
    super(capacity);
  }
}
