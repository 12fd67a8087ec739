// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the menu tree of one user and where it is shown.
package com.eva.base.authentication;

import java.io.Serializable;
import java.util.List;

public class UserMenu implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<MenuItem> menus;
	private boolean left;
	private boolean sticky;

	public List<MenuItem> getMenus() {
		return menus;
	}

	public void setMenus(List<MenuItem> menus) {
		this.menus = menus;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}
}
