package com.vs.eva.gaelibrary.app.role;

import com.eva.base.authentication.UserRole;

/**
 * Concrete UserRole type that ApplicationRoleCache parses the role JSON into.
 */
public class GAEApplicationRole extends UserRole {

	private static final long serialVersionUID = 3912742867165498551L;

}
