/*
 * Bounded in-memory map. put adds each entry's sizeOf to size, then trimToSize removes entries
 * from the front of the access-ordered map until size is within maxSize again. get reorders the
 * map, so reads change which entry goes first. All public methods lock the cache instance, so the
 * map and size always change together.
 */
package com.draravel.fm.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache that drops the least recently used entries once the total size, as counted by
 * sizeOf, passes maxSize. Kept here because android.util.LruCache only exists since API level 12.
 */
public class LruCache<K, V> {

	/** In access order, so iteration starts at the least recently used entry. */
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
	private final int maxSize;
	/**
	 * Sum of sizeOf over the entries held. sizeOf must give the same value for an entry every
	 * time, or this total drifts.
	 */
	private int size;

	public LruCache(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Returns null when the key is not cached. A hit makes the entry the most recently used.
	 */
	public final synchronized V get(K key) {
		return map.get(key);
	}

	/**
	 * Returns the value the key held before, or null. The oldest entries are dropped until the
	 * cache fits again; a value bigger than maxSize does not stay.
	 */
	public final synchronized V put(K key, V value) {
		size += sizeOf(key, value);
		V previous = map.put(key, value);
		if (previous != null) {
			size -= sizeOf(key, previous);
		}
		trimToSize(maxSize);
		return previous;
	}

	public final synchronized void evictAll() {
		map.clear();
		size = 0;
	}

	private void trimToSize(int max) {
		Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
		while (size > max && iterator.hasNext()) {
			Map.Entry<K, V> eldest = iterator.next();
			iterator.remove();
			size -= sizeOf(eldest.getKey(), eldest.getValue());
		}
	}

	/**
	 * The size of one entry in the unit of maxSize. Counts entries unless overridden.
	 */
	protected int sizeOf(K key, V value) {
		return 1;
	}
}
