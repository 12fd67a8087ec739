// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a named key/value cache.
package com.eva.base.cache;

public interface Cache<K, V> {

	String name();

	V get(K key);

	void set(K key, V value);

	boolean has(K key);

	void flush();

	void invalidate(K key);
}
