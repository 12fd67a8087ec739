// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// keeps an enum constant as its name.
package com.eva.base.transformer;

import com.eva.base.model.ITransformer;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class EnumTransformer implements ITransformer<Enum, String> {
	private final Class<? extends Enum> type;

	public EnumTransformer(Class type) {
		this.type = type;
	}

	@Override
	public String toDb(Enum value) {
		return value == null ? null : value.name();
	}

	@Override
	public Enum fromDb(String value) {
		return value == null ? null : Enum.valueOf(type, value);
	}
}
