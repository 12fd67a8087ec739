// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a model's table name and key: the @Table name (else the simple class name), and the values of the
// @Table keys joined by a separator, or the sid of a model that declares no keys.
package com.eva.base.util;

import com.eva.base.annotations.Table;
import com.eva.base.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public final class DBUtility {
	private static final String KEY_SEPARATOR = "_$_";

	private DBUtility() {
	}

	public static String getTableName(Class<?> modelClass) {
		Table table = modelClass.getAnnotation(Table.class);
		return table == null || StringUtils.isEmpty(table.name()) ? modelClass.getSimpleName() : table.name();
	}

	public static String[] getPrimaryKeys(Class<?> modelClass) {
		Table table = modelClass.getAnnotation(Table.class);
		return table == null ? new String[0] : table.keys();
	}

	public static Object formPrimaryKey(BaseModel model) {
		return formPrimaryKey(model, KEY_SEPARATOR);
	}

	/**
	 * Null when a key field is empty. One key gives its value as it is; several give their text joined.
	 */
	public static Object formPrimaryKey(BaseModel model, String separator) {
		String[] keys = getPrimaryKeys(model.getClass());
		if (keys.length == 0) {
			return model.getSid();
		}
		List<Object> values = new ArrayList<>();
		for (String key : keys) {
			Object value = ReflectionUtil.getterValue(model, FieldUtils.getField(model.getClass(), key, true));
			if (value == null || value.toString().isEmpty()) {
				return null;
			}
			values.add(value);
		}
		return values.size() == 1 ? values.get(0) : StringUtils.join(values, separator);
	}
}
