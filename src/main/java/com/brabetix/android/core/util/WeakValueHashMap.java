package com.brabetix.android.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A map whose values are held weakly: once a value is collected its key reads as absent. A null
 * value is stored as absent too. Not synchronised; callers lock around it.
 */
public class WeakValueHashMap<K, V> {

    private final HashMap<K, ValueRef<K, V>> map = new HashMap<K, ValueRef<K, V>>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    private static class ValueRef<K, V> extends WeakReference<V> {
        final K key;

        ValueRef(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    public V get(Object key) {
        purge();
        ValueRef<K, V> ref = map.get(key);
        return ref == null ? null : ref.get();
    }

    /**
     * @return the previous value, or null
     */
    public V put(K key, V value) {
        purge();
        ValueRef<K, V> old = value == null ? map.remove(key) : map.put(key, new ValueRef<K, V>(key, value, queue));
        return old == null ? null : old.get();
    }

    public V remove(Object key) {
        purge();
        ValueRef<K, V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    /**
     * Drops the entries whose values have been collected.
     */
    @SuppressWarnings("unchecked")
    private void purge() {
        ValueRef<K, V> ref;
        while ((ref = (ValueRef<K, V>) queue.poll()) != null) {
            if (map.get(ref.key) == ref) {
                map.remove(ref.key);
            }
        }
    }
}
