// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// numbers from numbers or their text; anything else gives 0.
package com.eva.base.util;

import java.util.Objects;

public final class NumberUtils {

	private NumberUtils() {
	}

	public static int toInt(Object value) {
		return value instanceof Number ? ((Number) value).intValue()
				: org.apache.commons.lang3.math.NumberUtils.toInt(Objects.toString(value, null));
	}

	public static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue()
				: org.apache.commons.lang3.math.NumberUtils.toLong(Objects.toString(value, null));
	}
}
