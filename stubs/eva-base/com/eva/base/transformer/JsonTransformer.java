// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// keeps a value as its JSON text and reads it back as the field's type (empty text reads as null).
package com.eva.base.transformer;

import com.eva.base.model.ITransformer;
import com.eva.base.util.JsonUtil;

import org.apache.commons.lang3.StringUtils;

public class JsonTransformer implements ITransformer<Object, String> {
	private final Class<?> type;

	public JsonTransformer(Class<?> type) {
		this.type = type;
	}

	@Override
	public String toDb(Object value) {
		return value == null ? null : JsonUtil.toJson(value);
	}

	@Override
	public Object fromDb(String value) {
		return StringUtils.isEmpty(value) ? null : JsonUtil.fromJson(value, type);
	}
}
