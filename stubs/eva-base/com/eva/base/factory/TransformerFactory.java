// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// picks the transformer of a field: its mapper when one is named, else one for an enum or any other custom
// object (JSON), else one that passes the value through.
package com.eva.base.factory;

import com.eva.base.model.ITransformer;
import com.eva.base.transformer.EnumTransformer;
import com.eva.base.transformer.JsonTransformer;
import com.eva.base.util.ReflectionUtil;

import java.lang.reflect.Field;

@SuppressWarnings("rawtypes")
public final class TransformerFactory {

	private static final ITransformer<Object, Object> AS_IS = new ITransformer<Object, Object>() {
		@Override
		public Object toDb(Object value) {
			return value;
		}

		@Override
		public Object fromDb(Object value) {
			return value;
		}
	};

	private TransformerFactory() {
	}

	public static ITransformer getTransformer(Class<?> type, Class<? extends ITransformer> mapperClass, Field field) {
		if ((mapperClass == null || ITransformer.class.equals(mapperClass)) && !ReflectionUtil.isCustomObject(type)) {
			return AS_IS;
		}
		return ReflectionUtil.getITransformerInstance(field, mapperClass,
				type.isEnum() ? EnumTransformer.class : JsonTransformer.class);
	}
}
