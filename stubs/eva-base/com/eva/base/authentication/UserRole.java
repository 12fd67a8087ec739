// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a role and the ids of the menus it grants.
package com.eva.base.authentication;

import java.io.Serializable;
import java.util.List;

public class UserRole implements Serializable {
	private static final long serialVersionUID = 1L;

	private String roleName;
	private List<Long> menus;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public List<Long> getMenus() {
		return menus;
	}

	public void setMenus(List<Long> menus) {
		this.menus = menus;
	}
}
