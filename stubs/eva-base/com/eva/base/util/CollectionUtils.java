// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// null-safe collection helpers.
package com.eva.base.util;

import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static int sizeOf(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	public static <T> T getFirst(List<T> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}
}
