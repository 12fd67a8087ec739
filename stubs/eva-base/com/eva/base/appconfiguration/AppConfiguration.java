// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one configuration entry: a key and its value.
package com.eva.base.appconfiguration;

import com.eva.base.model.BaseModel;

public class AppConfiguration extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String key;
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
