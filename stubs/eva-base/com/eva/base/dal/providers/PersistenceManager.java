// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the registry of the data-access layer that business logic uses for each PersistenceType.
package com.eva.base.dal.providers;

import com.eva.base.exception.InternalException;

import java.util.EnumMap;
import java.util.Map;

public final class PersistenceManager {
	private static final Map<PersistenceType, IPersistenceProvider<?>> PROVIDERS = new EnumMap<>(PersistenceType.class);

	private PersistenceManager() {
	}

	public static synchronized void register(IPersistenceProvider<?> provider) {
		PROVIDERS.put(provider.persistenceType(), provider);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends com.eva.base.model.BaseModel> IPersistenceProvider<T> getProvider(PersistenceType type) {
		IPersistenceProvider<?> provider = PROVIDERS.get(type);
		if (provider == null) {
			throw new InternalException("PERSISTENCE_NOT_DEFINED", type);
		}
		return (IPersistenceProvider<T>) provider;
	}
}
