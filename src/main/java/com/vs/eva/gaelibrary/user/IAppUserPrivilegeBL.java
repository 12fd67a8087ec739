package com.vs.eva.gaelibrary.user;

import com.eva.base.logic.ICRUDOperation;
import com.vs.eva.gaelibrary.authentication.GAEAppUserPrivilegeBase;

/**
 * User privilege management logic will be contained in this interface.
 *
 * @param <T>
 */
public interface IAppUserPrivilegeBL<T extends GAEAppUserPrivilegeBase> extends ICRUDOperation<T>{
	/**
	 * return the current user information from the data from the current user context
	 * @return
	 */
	T getCurrentUser();

	/**
	 * Same as getCurrentUser, with an isUserIdUpdate flag; GAEAppUserPrivilegeBL throws for it
	 * too.
	 */
	T getCurrentUser(boolean isUserIdUpdate);
	
	/**
	 * Return current user with menu
	 * @return
	 */
	T getCurrentUserWithMenu();
}
