// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the base of every stored model: sid is its id in the store.
package com.eva.base.model;

import java.io.Serializable;

public class BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object sid;

	public Object getSid() {
		return sid;
	}

	public void setSid(Object sid) {
		this.sid = sid;
	}
}
