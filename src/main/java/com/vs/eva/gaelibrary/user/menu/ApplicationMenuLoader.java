/*
 * Builds a user's menu tree. Items for the user's roles come from MenuRoleUtil and are indexed by
 * id. Each item is then linked under its parent, as a tab or a submenu, and the top level is
 * sorted. The result is wrapped in a UserMenu with two layout flags read from
 * AppConfigurationCache and stored on the user.
 */
package com.vs.eva.gaelibrary.user.menu;

import com.eva.base.authentication.MenuItem;
import com.eva.base.authentication.UserMenu;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.authentication.GAEAppUserPrivilegeBase;
import com.vs.eva.gaelibrary.util.MenuRoleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * This class is used to load the menus for the roles of the user and build
 * the menu hierarchy.
 *
 */
public class ApplicationMenuLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationMenuLoader.class);

	private AppConfigurationCache appConfigCache;

	public ApplicationMenuLoader(AppConfigurationCache appConfigCache) {
		this.appConfigCache = appConfigCache;
	}

	/**
	 * Steps must run in this order because the hierarchy is built from the id map. The user must
	 * not be null: getAllMenus tolerates null, but setMenu here would not.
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

	/**
	 * A key with no configured value reads as false.
	 */
	public boolean getBooleanConfig(String key) {
		Boolean configuration = appConfigCache.getAsBoolean(key);
		if (null == configuration) {
			LOGGER.warn("Configuration for {} is not available, hence assuming the value as false", key);
			return false;
		}
		return configuration;
	}

	/**
	 * A null user or null role list yields an empty list rather than null.
	 */
	public List<MenuItem> getAllMenus(GAEAppUserPrivilegeBase user) {
		List<MenuItem> menusList = new ArrayList<>();
		if (null == user || null == user.getUserRoles()) {
			LOGGER.info("User is empty, so not loading the menus");
			return menusList;
		}
		List<String> user_roles = user.getUserRoles();
		menusList = MenuRoleUtil.getMenusForRoles(user_roles);
		LOGGER.info("menus for the ");
		return menusList;
	}

	/**
	 * The id is turned into text and parsed, so a null or non-numeric id becomes key 0. With
	 * duplicate keys, the later item replaces the earlier one.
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
	 * Items are linked by reference, so nesting can be deeper than one level. For example, with 1
	 * ← 2 ← 3, item 3 goes under 2 and 2 goes under 1, and only 1 is returned.
	 */
	public List<MenuItem> constructMenuHierarchy(Map<Integer, MenuItem> menusMap) {
		Collection<MenuItem> menusList = menusMap.values();
		List<MenuItem> result = new ArrayList<>();
		for (MenuItem userMenu : menusList) {
			if (null == userMenu) {
				continue;
			}
			// A null or zero parent id marks a top-level item, and so does a parent that is not
			// among the user's menus.
			if (null == userMenu.getParentId() || userMenu.getParentId() == 0 || null == menusMap.get(userMenu.getParentId())) {
				result.add(userMenu);
			} else {
				MenuItem menu = menusMap.get(userMenu.getParentId());
				// The parent's tab flag decides whether the child joins its tab list or its
				// submenu list.
				if (menu.isTab()) {
					menu.addTabAndSort(userMenu);
				}else {
					menu.addMenuAndSort(userMenu);
				}
				
			}
		}
		return result;
	}
}
