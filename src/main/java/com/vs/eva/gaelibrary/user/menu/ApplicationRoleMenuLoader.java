/*
 * Builds a user's menu tree from per-role menu lists held in ApplicationRoleMenuCache. The lists
 * are merged, indexed by id, and linked into parents as submenus. The top level is then sorted and
 * wrapped in a UserMenu, with left and sticky flags from AppConfigurationCache, and that menu is
 * stored on the user.
 */
package com.vs.eva.gaelibrary.user.menu;

import com.eva.base.authentication.MenuItem;
import com.eva.base.authentication.UserMenu;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.authentication.GAEAppUserPrivilegeBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

public class ApplicationRoleMenuLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationRoleMenuLoader.class);

	private AppConfigurationCache appConfigCache;

	private ApplicationRoleMenuCache<GAEApplicationMenu> menuCache;

	public ApplicationRoleMenuLoader(ApplicationRoleMenuCache<GAEApplicationMenu> menuCache,
			AppConfigurationCache appConfigCache) {
		this.menuCache = menuCache;
		this.appConfigCache = appConfigCache;
	}

	/**
	 * Must run in this order, since the hierarchy is built from the id map. A null user passes
	 * getAllMenus but fails at setMenu.
	 */
	public UserMenu loadMenu(GAEAppUserPrivilegeBase user) {
		List<MenuItem> menusList = getAllMenus(user);
		Map<Integer, MenuItem> menusMap = mapMenus(menusList);
		List<MenuItem> menus = constructMenuHierarchy(menusMap);
		Collections.sort(menus);
		UserMenu menu = new UserMenu();
		menu.setMenus(menus);
		menu.setLeft(getBooleanConfig("menu_location_left"));
		menu.setSticky(getBooleanConfig("menu_sticky"));
		user.setMenu(menu);
		return menu;
	}

	public boolean getBooleanConfig(String key) {
		Boolean configuration = appConfigCache.getAsBoolean(key);
		if (null == configuration) {
			LOGGER.warn("Configuration for {} is not available, hence assuming the value as false", key);
			return false;
		}
		return configuration;
	}

	/**
	 * Lists from all roles are concatenated. Null roles, and roles the cache has no list for, are
	 * skipped, and a null user or role list gives an empty list.
	 */
	public List<MenuItem> getAllMenus(GAEAppUserPrivilegeBase user) {
		List<MenuItem> menusList = new ArrayList<>();
		if (null == user || null == user.getUserRoles()) {
			LOGGER.info("User is empty, so not loading the menus");
			return menusList;
		}
		List<String> user_roles = user.getUserRoles();
		for (String role : user_roles) {
			if (null == role) {
				continue;
			}
			LOGGER.debug("Loading menus for the role " + role);
			List<GAEApplicationMenu> list = null;
			if ((list = menuCache.get(role)) == null) {
				LOGGER.debug("No menus for the role " + role);
				continue;
			}
			menusList.addAll(list);
		}
		return menusList;
	}

	/**
	 * A null or non-numeric id maps to 0. When two roles share a menu, the later item replaces the
	 * earlier one.
	 */
	public Map<Integer, MenuItem> mapMenus(List<MenuItem> menusList) {
		Map<Integer, MenuItem> menusMap = new HashMap<>();
		if (null == menusList) {
			return menusMap;
		}
		for (MenuItem applicationMenu : menusList) {
			menusMap.put(NumberUtils.toInt(Objects.toString(applicationMenu.getId())), applicationMenu);
		}
		return menusMap;
	}

	/**
	 * Children attach to the parent object itself, so a chain 1 ← 2 ← 3 nests three levels, and
	 * only 1 is returned.
	 */
	public List<MenuItem> constructMenuHierarchy(Map<Integer, MenuItem> menusMap) {
		Collection<MenuItem> menusList = menusMap.values();
		List<MenuItem> result = new ArrayList<>();
		for (MenuItem userMenu : menusList) {
			if (null == userMenu) {
				continue;
			}
			// A null parent id marks a top-level item, and so does a parent that is not among the
			// user's menus (parent id 0 included). Children always go into submenus, never tabs.
			if (null == userMenu.getParentId() || null == menusMap.get(userMenu.getParentId())) {
				result.add(userMenu);
			} else {
				MenuItem menu = menusMap.get(userMenu.getParentId());
				menu.addMenuAndSort(userMenu);
			}
		}
		return result;
	}
}
