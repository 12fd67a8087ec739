// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the registry of the file storage (IStorage) of each PersistenceType.
package com.eva.base.factory;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.storage.providers.IStorage;

import java.util.EnumMap;
import java.util.Map;

public final class StorageFactory {
	private static final Map<PersistenceType, IStorage> PROVIDERS = new EnumMap<>(PersistenceType.class);

	private StorageFactory() {
	}

	public static synchronized void register(PersistenceType type, IStorage storage) {
		PROVIDERS.put(type, storage);
	}

	public static synchronized IStorage getProvider(PersistenceType type) {
		return PROVIDERS.get(type);
	}
}
