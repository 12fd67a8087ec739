// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a reference to another record: its id and the name shown for it.
package com.eva.base.model;

import java.io.Serializable;

public class Lookup implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
