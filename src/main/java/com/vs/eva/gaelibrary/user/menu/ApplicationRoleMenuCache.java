/*
 * A deprecated cache, registered under the name ApplicationMenu, that maps a role name to that
 * role's list of menus. On a miss, query logs the role and builds a filter requiring the role
 * field to contain the key, plus a sort on parentId.
 */
package com.vs.eva.gaelibrary.user.menu;

import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.vs.eva.gaelibrary.cache.GAECache;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ApplicationRoleMenuCache<T extends GAEApplicationMenu> extends GAECache<String, List<T>> {
	private Logger LOGGER = LoggerFactory.getLogger(ApplicationRoleMenuCache.class);

	public static final String NAME = "ApplicationMenu";

	public ApplicationRoleMenuCache() {
		super(NAME);
	}

	@Override
	protected List<T> query(String key) {
		LOGGER.debug("Retrieving menu for the role::" + key);
		List<Filter> filters = new ArrayList<>();
		
		List<Sort> sort = new ArrayList<>();
		filters.add(new SimpleFilter("role", key, Filter.Operator.CONTAINS));
		sort.add(new Sort("parentId"));
		List<T> menus = null;
		if (menus == null) {
			LOGGER.debug("No menu available for the role {}", key);
			return null;
		}
		LOGGER.debug("Retrieved menu for the role {} is {}", key, menus.size());
		return menus;
	}

}
