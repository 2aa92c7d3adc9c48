/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package com.intellij.util.containers;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that holds its values through soft references: the garbage collector may drop an entry when memory
 * runs short, after which the map no longer contains its key.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
	private final HashMap<K, ValueRef<K, V>> myMap = new HashMap<K, ValueRef<K, V>>();
	private final ReferenceQueue<V> myQueue = new ReferenceQueue<V>();

	private static final class ValueRef<K, V> extends SoftReference<V> {
		private final K myKey;

		ValueRef(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			myKey = key;
		}
	}

	public SoftHashMap() {
	}

	@SuppressWarnings("unchecked")
	private void purge() {
		ValueRef<K, V> ref;
		while ((ref = (ValueRef<K, V>) myQueue.poll()) != null) {
			if (myMap.get(ref.myKey) == ref) {
				myMap.remove(ref.myKey);
			}
		}
	}

	@Override
	public V get(Object key) {
		purge();
		final ValueRef<K, V> ref = myMap.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public boolean containsKey(Object key) {
		purge();
		final ValueRef<K, V> ref = myMap.get(key);
		return ref != null && ref.get() != null;
	}

	@Override
	public V put(K key, V value) {
		purge();
		final ValueRef<K, V> old = myMap.put(key, new ValueRef<K, V>(key, value, myQueue));
		return old == null ? null : old.get();
	}

	@Override
	public V remove(Object key) {
		purge();
		final ValueRef<K, V> old = myMap.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public void clear() {
		purge();
		myMap.clear();
	}

	@Override
	public int size() {
		purge();
		return entrySet().size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		purge();
		final Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, ValueRef<K, V>> entry : myMap.entrySet()) {
			final V value = entry.getValue().get();
			if (value != null) {
				entries.add(new SimpleEntry<K, V>(entry.getKey(), value));
			}
		}
		return entries;
	}
}
