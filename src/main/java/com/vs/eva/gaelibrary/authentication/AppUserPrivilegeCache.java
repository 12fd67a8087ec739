/*
 * Caches application users keyed by email in a GAECache, loading a miss through the privilege
 * business logic by its "email" field. A loaded user with no role list gets an empty one, so later
 * role checks need not test for null. Both getCurrentUser variants delegate to the same business
 * logic and turn UserNotAuthenticated into a null result.
 */
package com.vs.eva.gaelibrary.authentication;

import com.eva.base.authentication.logic.IAppUserPrivilegeCache;
import com.eva.base.exception.UserNotAuthenticated;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.vs.eva.gaelibrary.cache.GAECache;
import com.vs.eva.gaelibrary.user.GAEAppUserPrivilegeBL;
import com.vs.eva.gaelibrary.user.IAppUserPrivilegeBL;

import java.util.ArrayList;

public class AppUserPrivilegeCache<T extends GAEAppUserPrivilegeBase> extends GAECache<String, T> implements
		IAppUserPrivilegeCache<T> {

	private Logger LOGGER = LoggerFactory.getLogger(AppUserPrivilegeCache.class);

	private IAppUserPrivilegeBL<T> bl;

	public AppUserPrivilegeCache() {
		// The default business logic is built for the base class GAEAppUserPrivilegeBase, whatever
		// T a caller names.
		this(new GAEAppUserPrivilegeBL(GAEAppUserPrivilegeBase.class));
		LOGGER.debug("Invoked default contructor, constructing the cache using the default ApplicationUserBL");
	}

	public AppUserPrivilegeCache(IAppUserPrivilegeBL<T> bl) {
		// Registered under the name "ApplicationUser" rather than a name tied to this class.
		super("ApplicationUser");
		this.bl = bl;
	}

	@Override
	protected T query(String key) {
		LOGGER.info("Retrieving user for the email::" + key);
		T user = bl.getByField("email", key);
		if (null == user) {
			LOGGER.warn("User is Null - email::" + key);
			// An unknown email yields null, and no role list is set.
			return user;
		}

		if (null == user.getUserRoles()) {
			LOGGER.debug("User Role is not available for the user, hence initializing it to empty array");
			user.setUserRoles(new ArrayList<>());
		}
		return user;
	}

	@Override
	public T getCurrentUser() {
		try {
			return bl.getCurrentUser();
		} catch (UserNotAuthenticated e) {
			LOGGER.info("User is not authenticated, hence returning null value");
			return null;
		}
	}

	@Override
	public T getCurrentUser(boolean isUpdateUserId) {
		try {
			// isUpdateUserId is passed through unchanged; only the not-authenticated case is
			// caught.
			return bl.getCurrentUser(isUpdateUserId);
		} catch (UserNotAuthenticated e) {
			LOGGER.info("User is not authenticated, hence returning null value");
			return null;
		}
	}

}
