// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// reads and writes model fields through their getters and setters, and tells which fields are stored
// and which hold custom objects (anything but primitives, wrappers, String, Date and Object).
package com.eva.base.util;

import com.eva.base.exception.InternalException;
import com.eva.base.model.ITransformer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

@SuppressWarnings("rawtypes")
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	public static boolean isPersistableField(Field field) {
		int modifiers = field.getModifiers();
		return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
	}

	public static Object getterValue(Object model, Field field) {
		String name = StringUtils.capitalize(field.getName());
		try {
			Method getter = MethodUtils.getAccessibleMethod(model.getClass(), "get" + name);
			if (getter == null) {
				getter = MethodUtils.getAccessibleMethod(model.getClass(), "is" + name);
			}
			if (getter != null) {
				return getter.invoke(model);
			}
			field.setAccessible(true);
			return field.get(model);
		} catch (ReflectiveOperationException e) {
			throw new InternalException("FIELD_READ_FAILED", e, field.getName());
		}
	}

	public static Method setterMethod(Class<?> modelClass, Field field) {
		return MethodUtils.getAccessibleMethod(modelClass, "set" + StringUtils.capitalize(field.getName()),
				field.getType());
	}

	/**
	 * Calls the setter, converting a value of another simple type (a stored Long for an int field, say)
	 * to the parameter type. Without a setter nothing is set.
	 */
	public static void setValue(Object model, Method method, Object value) {
		if (method == null) {
			return;
		}
		Class<?> type = method.getParameterTypes()[0];
		if (value == null && type.isPrimitive()) {
			return;
		}
		if (value != null && !ClassUtils.isAssignable(value.getClass(), type) && !isCustomObject(type)) {
			value = ConvertUtils.convert(value, type);
		}
		try {
			method.invoke(model, value);
		} catch (ReflectiveOperationException e) {
			throw new InternalException("FIELD_WRITE_FAILED", e, method.getName());
		}
	}

	public static boolean isCustomObject(Class<?> type) {
		return !(ClassUtils.isPrimitiveOrWrapper(type) || String.class.equals(type)
				|| Date.class.isAssignableFrom(type) || Object.class.equals(type));
	}

	public static boolean isCustomObject(Field field) {
		return isCustomObject(field.getType());
	}

	public static boolean isCustomObject(Field field, Object value) {
		return value != null && isCustomObject(field);
	}

	/**
	 * The mapper named on the field, else the default one, made with the field's type when it takes one.
	 */
	public static ITransformer getITransformerInstance(Field field, Class<? extends ITransformer> mapperClass,
			Class<? extends ITransformer> defaultClass) {
		Class<? extends ITransformer> chosen = mapperClass == null || ITransformer.class.equals(mapperClass)
				? defaultClass
				: mapperClass;
		try {
			for (Constructor<?> constructor : chosen.getConstructors()) {
				if (constructor.getParameterCount() == 1 && Class.class.equals(constructor.getParameterTypes()[0])) {
					return (ITransformer) constructor.newInstance(field.getType());
				}
			}
			return chosen.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InternalException("INSTANTIATION_EXCEPTION", e, chosen.getName());
		}
	}

	public static <T> T getObjectInstance(Class<T> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InternalException("INSTANTIATION_EXCEPTION", e, clazz.getName());
		}
	}
}
