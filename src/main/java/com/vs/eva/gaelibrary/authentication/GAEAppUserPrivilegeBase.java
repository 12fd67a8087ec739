package com.vs.eva.gaelibrary.authentication;

import com.eva.base.annotations.Table;
import com.eva.base.authentication.UserMenu;
import com.eva.base.model.BaseModel;

import java.util.List;

/**
 * The stored privileges of an application user, found by email. appUser tells a stored user from
 * one the application does not know.
 */
@Table
public class GAEAppUserPrivilegeBase extends BaseModel {

	private static final long serialVersionUID = -2461738410256337853L;

	private String userId;

	private String email;

	private String authDomain;

	private boolean appUser;

	private List<String> userRoles;

	private UserMenu menu;

	public GAEAppUserPrivilegeBase() {
	}

	public GAEAppUserPrivilegeBase(String userId, String email, String authDomain) {
		this.userId = userId;
		this.email = email;
		this.authDomain = authDomain;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAuthDomain() {
		return authDomain;
	}

	public void setAuthDomain(String authDomain) {
		this.authDomain = authDomain;
	}

	public boolean isAppUser() {
		return appUser;
	}

	public void setAppUser(boolean appUser) {
		this.appUser = appUser;
	}

	public List<String> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(List<String> userRoles) {
		this.userRoles = userRoles;
	}

	public UserMenu getMenu() {
		return menu;
	}

	public void setMenu(UserMenu menu) {
		this.menu = menu;
	}
}
