// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the cache of application users by email, and the current user.
package com.eva.base.authentication.logic;

import com.eva.base.cache.Cache;

public interface IAppUserPrivilegeCache<T> extends Cache<String, T> {

	T getCurrentUser();

	T getCurrentUser(boolean isUpdateUserId);
}
