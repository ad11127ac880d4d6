/*
 * Unit tests that pin behaviour of zza and zzf. zza is a set whose add, remove and addAll return
 * whether anything changed. zzf.zza builds a map and zzf.zzb builds a set from varargs. Both
 * results must collapse duplicates and throw UnsupportedOperationException on writes, checked from
 * empty input up to 300 elements.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CollectionHelpersTest {

    @Test
    public void arrayMapSetReportsWhatChanged() {
        zza<String> set = new zza<>();
        assertTrue(set.add("a"));
        assertFalse(set.add("a"));
        assertFalse(set.remove("b"));
        assertTrue(set.remove("a"));

        zza<String> other = new zza<>(2);
        other.add("x");
        other.add("y");
        // other holds x and y, neither in the now empty set, so the first addAll reports a change
        // and the repeat adds nothing.
        assertTrue(set.addAll(other));
        assertFalse(set.addAll(other));
        // Only z is new, leaving x, y and z.
        assertTrue(set.addAll(Arrays.asList("y", "z")));
        assertEquals(3, set.size());
        assertTrue(set.contains("z"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void smallMapsCollapseDuplicateKeysAndAreUnmodifiable() {
        // A repeated key keeps one entry holding the later value, 2.
        Map<String, Integer> map = zzf.zza("k", 1, "k", 2);
        assertEquals(1, map.size());
        assertEquals(Integer.valueOf(2), map.get("k"));
        assertEquals(6, zzf.zza("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6).size());
        // This put must throw for the test to pass. A failed assertion above ends the test with an
        // AssertionError instead.
        map.put("other", 3);
    }

    @Test
    public void setsOfEverySize() {
        assertEquals(0, zzf.zzb().size());
        assertEquals(1, zzf.zzb("a").size());
        assertEquals(1, zzf.zzb("a", "a").size());
        assertEquals(3, zzf.zzb("a", "b", "c").size());
        assertEquals(3, zzf.zzb("a", "b", "c", "a").size());
        assertEquals(4, zzf.zzb("a", "b", "c", "d", "d").size());

        // i % 290 repeats 0 to 9 for i from 290 to 299, so 300 inputs hold 290 distinct values.
        Integer[] many = new Integer[300];
        for (int i = 0; i < many.length; i++)
            many[i] = i % 290;
        Set<Integer> large = zzf.zzb(many);
        assertEquals(290, large.size());
        try {
            large.add(1000);
            throw new AssertionError("modifiable");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
