package com.telbelia.sdk.mpos.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Pool of numbers 1..range handed out in random order.
 * <p>
 * A picked number is returned by repeated calls to {@link #next()} until its counter runs down; then another number is
 * picked at random.
 */
public class RandomPool {

    /**
     * Counter given to a newly picked number.
     */
    private static final int DEFAULT_DENSITY = 16;

    /**
     * Counters per issuable number.
     * <p>
     * Key = issuable number, 1..N.
     * <p>
     * Value = remaining counter of the key; 0 means not picked yet, -1 means released.
     *
     * @see #next()
     */
    private HashMap<Integer, Integer> counts;

    /**
     * Last picked number, -1 before the first pick.
     */
    private int currentValue = -1;

    public RandomPool(int range) {
        counts = new HashMap<Integer, Integer>() {
            {
                for (int i = 1; i <= range; i++) {
                    put(i, 0);
                }
            }
        };
    }

    /**
     * Remove entries with given value from a map represented by its entry set iterator.
     *
     * @param iterator entry set iterator
     * @param value    value to remove
     * @param <K>      key type
     * @param <V>      value type
     * @return the source map without entries containing provided value
     */
    private static <K, V> HashMap<K, V> excluding(final Iterator<Map.Entry<K, V>> iterator, V value) {
        HashMap<K, V> result = new HashMap<>();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            if (!value.equals(entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Picks a random entry from a map represented by its entry set iterator.
     *
     * @param iterator the entry set iterator to pick from
     * @param setSize  total number of items in the iterable set of entries
     * @param <K>      key type
     * @param <V>      value type
     * @return random entry of the given entry set iterator
     */
    private static <K, V> Map.Entry<K, V> randomEntry(final Iterator<Map.Entry<K, V>> iterator, int setSize) {
        int rnd = (int) (Math.random() * setSize);
        while (rnd-- > 0 && iterator.hasNext()) {
            iterator.next();
        }
        return iterator.next();
    }

    /**
     * Picks a random entry from provided map
     *
     * @param map the map to pick from
     * @param <K> key type
     * @param <V> value type
     * @return random entry from the given map
     */
    private static <K, V> Map.Entry<K, V> randomEntry(Map<K, V> map) {
        return randomEntry(map.entrySet());
    }

    /**
     * Picks a random entry from provided entry set.
     *
     * @param set set to pick from
     * @param <K> key type
     * @param <V> value type
     * @return random entry from provided entry set
     */
    private static <K, V> Map.Entry<K, V> randomEntry(final Set<Map.Entry<K, V>> set) {
        return randomEntry(set.iterator(), set.size());
    }

    /**
     * Excludes map entries with value v.
     *
     * @param map the map to exclude from
     * @param v   value to exclude
     * @param <K> key type
     * @param <V> value type
     * @return the source map without entries containing provided value
     */
    private static <K, V> Map<K, V> excluding(Map<K, V> map, V v) {
        return excluding(map.entrySet(), v);
    }

    /**
     * Excludes map entries with value v from a map represented by its entry set.
     *
     * @param set entry set to exclude from
     * @param v   value to exclude
     * @param <K> key type
     * @param <V> value type
     * @return the source map without entries containing provided value
     */
    private static <K, V> Map<K, V> excluding(Set<Map.Entry<K, V>> set, V v) {
        return excluding(set.iterator(), v);
    }

    /**
     * Picks a random key of a provided map.
     *
     * @param map map to pick from
     * @param <K> key type
     * @param <V> value type of provided map
     * @return randomly picked key from provided map
     */
    private static <K, V> K randomKey(Map<K, V> map) {
        return randomEntry(map).getKey();
    }

    /**
     * Resets all pick-ability counters.
     *
     * @return reset {@link #counts} map
     */
    private HashMap<Integer, Integer> resetCounts() {
        for (int i = 1; i <= counts.size(); i++) {
            counts.put(i, 0);
        }
        return counts;
    }

    /**
     * @return the pick-ability counters
     */
    private HashMap<Integer, Integer> getCounts() {
        return counts;
    }

    /**
     * Returns the counters of numbers that have not been released.
     *
     * @return counters without released numbers (count != -1)
     */
    private HashMap<Integer, Integer> activeCounts() {
        return (HashMap<Integer, Integer>) excluding(counts, -1);
    }

    /**
     * Returns a number between 1 and the range set under class initialization.
     *
     * @return current or newly picked number
     */
    public int next() {
        int key = (currentValue != -1) ? currentValue : 1;

        int count = counts.get(key) - 1;
        if (count > 2) {
            counts.put(key, count);
        } else {
            HashMap<Integer, Integer> map;
            if (count == 2) {
                map = getCounts();
            } else {
                map = activeCounts();
                if (map.size() == 0) {
                    map = resetCounts(); // fully reset
                }
            }
            key = randomKey(map);
            counts.put(key, DEFAULT_DENSITY);
            currentValue = key;
        }
        return key;
    }

    /**
     * Returns last picked number.
     *
     * @return last picked number, or -1 if none was picked yet
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Marks the currently picked number as released.
     */
    public void release() {
        int key = currentValue;
        Integer value = counts.get(key);
        if (value != null) {
            counts.put(key, -1);
        }
    }

}
