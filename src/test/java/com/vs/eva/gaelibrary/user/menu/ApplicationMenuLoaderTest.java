/*
 * Checks that a user's menu tree is built from the menus granted by their roles. The menu and role
 * JSON is uploaded to the config bucket and loaded into tables by GAEAppConfigurationBL.
 * ApplicationMenuLoader builds the tree from the user's roles, MenuRoleUtil answers role and menu
 * lookups, and ApplicationRoleMenuLoader builds from a role-to-menus cache that the caller fills.
 * In each level of a built tree, the expected lists follow the items' order values rather than
 * their ids.
 */
package com.vs.eva.gaelibrary.user.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.authentication.MenuItem;
import com.eva.base.authentication.UserMenu;
import com.eva.base.cache.CacheManager;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.app.configuration.GAEAppConfiguration;
import com.vs.eva.gaelibrary.app.configuration.GAEAppConfigurationBL;
import com.vs.eva.gaelibrary.authentication.GAEAppUserPrivilegeBase;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;
import com.vs.eva.gaelibrary.util.MenuRoleUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplicationMenuLoaderTest {
	/**
	 * Menus 2 and 3 have parent 1, which is a tab, and 5 has parent 4, which is not. Menu 7 has no
	 * parent but is listed in 6's subMenuIds. Menu 5 has no order, so it sorts as 0.
	 */
	private static final String MENUS = "[{\"id\":1,\"displayName\":\"Orders\",\"tab\":true,\"order\":2},"
			+ "{\"id\":2,\"parentId\":1,\"displayName\":\"New order\",\"order\":2},"
			+ "{\"id\":3,\"parentId\":1,\"displayName\":\"Order list\",\"order\":1},"
			+ "{\"id\":4,\"displayName\":\"Reports\",\"order\":1},{\"id\":5,\"parentId\":4,\"displayName\":\"Sales\"},"
			+ "{\"id\":6,\"displayName\":\"Help\",\"order\":3,\"subMenuIds\":[7]},{\"id\":7,\"displayName\":\"FAQ\"}]";

	private final LocalServiceTestHelper services = Example.localServices();
	private AppConfigurationCache configuration;
	private GAEAppUserPrivilegeBase user;

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
		Example.upload(Example.CONFIG_BUCKET, "menu.json", MENUS.getBytes(StandardCharsets.UTF_8));
		// Clerk and manager together grant menus 1 to 5. Reader grants only 6 and 5, and neither 7
		// nor 5's parent 4.
		Example.upload(Example.CONFIG_BUCKET, "role.json", ("[{\"roleName\":\"clerk\",\"menus\":[1,2,3]},"
				+ "{\"roleName\":\"manager\",\"menus\":[1,3,4,5]},{\"roleName\":\"reader\",\"menus\":[6,5]}]").getBytes(StandardCharsets.UTF_8));
		GAEAppConfigurationBL<GAEAppConfiguration> loader = new GAEAppConfigurationBL<>(GAEAppConfiguration.class);
		loader.loadMenuToTable(Example.CONFIG_BUCKET, "menu.json");
		loader.loadRoleToTable(Example.CONFIG_BUCKET, "role.json");
		configuration = (AppConfigurationCache) CacheManager.getInstance().getCache("AppConfiguration");
		// This sets isLeft. No sticky value is configured, and the first test expects isSticky to
		// be false.
		configuration.set("menu_location_left", "true");
		user = new GAEAppUserPrivilegeBase("u1", "ann@example.com", "example.com");
		user.setUserRoles(List.of("clerk", "manager"));
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void userMenuTreeIsBuiltFromItsRoles() {
		UserMenu menu = new ApplicationMenuLoader(configuration).loadMenu(user);

		assertSame(menu, user.getMenu());
		// Reports (order 1) comes before Orders (order 2).
		assertEquals(List.of("Reports", "Orders"), names(menu.getMenus()));
		// Orders is a tab, so its children appear as sub-tabs: Order list (order 1) before New
		// order (order 2).
		assertEquals(List.of("Order list", "New order"), names(menu.getMenus().get(1).getSubTabs()));
		assertEquals(List.of("Sales"), names(menu.getMenus().get(0).getSubMenus()));
		assertTrue(menu.isLeft());
		assertFalse(menu.isSticky());

		// Children named by id only are built; a menu whose parent is not granted stays at the top.
		user.setUserRoles(List.of("reader"));
		menu = new ApplicationMenuLoader(configuration).loadMenu(user);
		// Sales has no granted parent, so it stays at the top, with order 0 ahead of Help at 3.
		// FAQ is built under Help only because Help names it by id, although reader does not grant
		// it.
		assertEquals(List.of("Sales", "Help"), names(menu.getMenus()));
		assertEquals(List.of("FAQ"), names(menu.getMenus().get(1).getSubMenus()));
	}

	@Test
	void rolesAndMenusComeFromTheirCaches() throws Exception {
		assertEquals(List.of("Orders", "New order", "Order list", "Reports", "Sales"),
				names(MenuRoleUtil.getMenusForRoles(List.of("clerk", "manager"))));
		// An empty role list gives null rather than an empty list.
		assertNull(MenuRoleUtil.getMenusForRoles(List.of()));
		assertTrue(MenuRoleUtil.hasRole(List.of("nobody", "clerk"), "clerk"));
		assertFalse(MenuRoleUtil.hasRole(List.of("clerk"), "manager"));
		// All 7 menus and 3 roles from the uploaded files are loaded.
		assertEquals(7, MenuRoleUtil.getMenuList().size());
		assertEquals(3, MenuRoleUtil.getRolesList().size());
	}

	@Test
	void roleMenuLoaderReadsTheMenusTheCallerCached() {
		ApplicationRoleMenuCache<GAEApplicationMenu> roleMenus = new ApplicationRoleMenuCache<>();
		List<GAEApplicationMenu> all = new ApplicationMenuCache<>(configuration).getAllMenus();
		// Clerk gets the first three cached menus and manager the first and fifth. Sales comes out
		// at the top beside Orders because its parent is in neither list.
		roleMenus.set("clerk", new ArrayList<>(all.subList(0, 3)));
		roleMenus.set("manager", new ArrayList<>(List.of(all.get(0), all.get(4))));

		UserMenu menu = new ApplicationRoleMenuLoader(roleMenus, configuration).loadMenu(user);
		assertEquals(List.of("Sales", "Orders"), names(menu.getMenus()));
		// Unlike ApplicationMenuLoader in the first test, this loader's children of Orders are
		// checked through getSubMenus.
		assertEquals(List.of("Order list", "New order"), names(menu.getMenus().get(1).getSubMenus()));
	}

	private static List<String> names(List<MenuItem> menus) {
		return menus.stream().map(MenuItem::getDisplayName).collect(Collectors.toList());
	}
}
