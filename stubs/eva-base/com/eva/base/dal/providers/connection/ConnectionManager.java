// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the registry of the connection of each PersistenceType.
package com.eva.base.dal.providers.connection;

import com.eva.base.dal.providers.PersistenceType;

import java.util.EnumMap;
import java.util.Map;

public final class ConnectionManager {
	private static final Map<PersistenceType, Connection<?>> CONNECTIONS = new EnumMap<>(PersistenceType.class);

	private ConnectionManager() {
	}

	public static synchronized void register(PersistenceType type, Connection<?> connection) {
		CONNECTIONS.put(type, connection);
	}

	public static synchronized Connection<?> getConnection(PersistenceType type) {
		return CONNECTIONS.get(type);
	}
}
