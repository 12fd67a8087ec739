// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the values each thread keeps under string keys.
package com.eva.base.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalWrapper {
	protected static final ThreadLocal<Map<String, Object>> thLocalContext = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> getThreadLocalValues() {
		return thLocalContext.get();
	}
}
