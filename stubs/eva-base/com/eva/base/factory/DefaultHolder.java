// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a thread-safe Holder backed by a map.
package com.eva.base.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultHolder<K, V> implements SingletonGenerator.Holder<K, V> {
	private final Map<K, V> values = new ConcurrentHashMap<>();

	@Override
	public V get(K key) {
		return values.get(key);
	}

	@Override
	public void set(K key, V value) {
		values.put(key, value);
	}

	@Override
	public boolean has(K key) {
		return values.containsKey(key);
	}

	@Override
	public V invalidate(K key) {
		return values.remove(key);
	}
}
