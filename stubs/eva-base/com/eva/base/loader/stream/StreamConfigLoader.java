// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// configuration entries parsed from a stream when the loader is made.
package com.eva.base.loader.stream;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public abstract class StreamConfigLoader<K, V> {
	private final Map<K, V> entries;

	protected StreamConfigLoader(InputStream stream) {
		this.entries = parse(stream);
	}

	protected abstract Map<K, V> parse(InputStream stream);

	public Set<K> keys() {
		return entries.keySet();
	}

	public V get(K key) {
		return entries.get(key);
	}
}
