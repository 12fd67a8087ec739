// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// makes task executors, the way InstanceFactory makes any class.
package com.eva.base.factory;

public final class TaskInstanceFactory {

	private TaskInstanceFactory() {
	}

	public static <T> T getInstance(Class<T> clazz, Object[] args) {
		return InstanceFactory.getInstance(clazz, args);
	}
}
