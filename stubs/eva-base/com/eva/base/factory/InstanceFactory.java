// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// makes an instance of a class through the public constructor that takes the given arguments.
package com.eva.base.factory;

import com.eva.base.exception.InternalException;

import java.lang.reflect.Constructor;

import org.apache.commons.lang3.ClassUtils;

public final class InstanceFactory {

	private InstanceFactory() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> clazz, Object... args) {
		Class<?>[] argTypes = ClassUtils.toClass(args);
		try {
			for (Constructor<?> constructor : clazz.getConstructors()) {
				if (ClassUtils.isAssignable(argTypes, constructor.getParameterTypes(), true)) {
					return (T) constructor.newInstance(args);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new InternalException("INSTANTIATION_EXCEPTION", e, clazz.getName());
		}
		throw new InternalException("INSTANTIATION_EXCEPTION", clazz.getName());
	}
}
