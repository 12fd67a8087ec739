// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// writes configuration entries to the database, one value at a time, through saveToDB.
package com.eva.base.logic;

import java.util.Map;
import java.util.Set;

public abstract class ConfigToDBLoader<K, V> {
	protected final Set<Map.Entry<K, V>> entries;

	protected ConfigToDBLoader(Set<Map.Entry<K, V>> entries) {
		this.entries = entries;
	}

	protected abstract void saveToDB(V value);
}
