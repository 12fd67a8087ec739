package com.vs.eva.gaelibrary.app.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.cache.CacheManager;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.ValidationError;
import com.eva.base.exception.ValidationException;
import com.eva.base.service.acl.ServiceAcl;
import com.eva.base.tasks.TaskHandler;
import com.eva.base.tasks.logic.TaskHandlerBL;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.app.role.GAEApplicationRole;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;
import com.vs.eva.gaelibrary.user.menu.GAEApplicationMenu;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GAEAppConfigurationBLTest {
	private final LocalServiceTestHelper services = Example.localServices();
	private GAEAppConfigurationBL<GAEAppConfiguration> bl;
	private AppConfigurationCache cache;

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
		bl = new GAEAppConfigurationBL<>(GAEAppConfiguration.class);
		cache = (AppConfigurationCache) CacheManager.getInstance().getCache("AppConfiguration");
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	static void put(String file, String json) {
		Example.upload(Example.CONFIG_BUCKET, file, json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void configurationIsLoadedAndReadThroughTheCache() {
		put("app.json", "[{\"key\":\"task_base_url\",\"value\":\"/tasks\"},{\"key\":\"max_items\",\"value\":25},"
				+ "{\"key\":\"menu_sticky\",\"value\":\"yes\"}]");
		List<GAEAppConfiguration> stored = bl.loadToTable(Example.CONFIG_BUCKET, "app.json");
		assertEquals(3, stored.size());
		assertEquals("/tasks", cache.getAsString("task_base_url"));
		assertEquals(25L, cache.getAsLong("max_items"));
		assertTrue(cache.getAsBoolean("menu_sticky"));
		assertNull(cache.getAsString("absent"));
	}

	@Test
	void duplicateKeyIsRefused() {
		put("twice.json", "[{\"key\":\"a\",\"value\":1},{\"key\":\"a\",\"value\":2}]");
		BaseEvaException refused = assertThrows(BaseEvaException.class, () -> bl.loadToTable(Example.CONFIG_BUCKET, "twice.json"));
		assertEquals("DUPLICATE_CONFIG_KEY", refused.getErrorCode());
	}

	@Test
	void menusRolesHandlersAndAclsAreLoaded() {
		String menus = "[{\"id\":1,\"displayName\":\"Orders\"},{\"id\":2,\"parentId\":1,\"displayName\":\"New\"}]";
		put("menu.json", menus);
		put("role.json", "[{\"roleName\":\"clerk\",\"menus\":[1,2]}]");
		put("handlers.json", "[{\"name\":\"mail\",\"executor\":\"com.example.MailExecutor\"}]");
		put("acl.json", "{\"/orders\":{\"get\":{\"/list\":[\"admin\",\"clerk\"]},\"post\":{\"/new\":[\"admin\"]}}}");

		List<GAEApplicationMenu> loadedMenus = bl.loadMenuToTable(Example.CONFIG_BUCKET, "menu.json");
		assertEquals(List.of("Orders", "New"), loadedMenus.stream().map(GAEApplicationMenu::getDisplayName).collect(Collectors.toList()));
		assertEquals(menus, cache.getAsString("menu"));
		List<GAEApplicationRole> roles = bl.loadRoleToTable(Example.CONFIG_BUCKET, "role.json");
		assertEquals(List.of(1L, 2L), roles.get(0).getMenus());
		List<TaskHandler> handlers = bl.loadTaskHandlerToTable(Example.CONFIG_BUCKET, "handlers.json");
		assertEquals("mail", handlers.get(0).getSid());
		bl.loadTaskHandlerToTable(Example.CONFIG_BUCKET, "handlers.json");
		assertEquals(1, new TaskHandlerBL<>(TaskHandler.class).getAll(List.of()).size());
		List<ServiceAcl> acls = bl.loadServiceAclToTable(Example.CONFIG_BUCKET, "acl.json");
		assertEquals(List.of("get:/orders/list", "post:/orders/new"), acls.stream().map(ServiceAcl::getUrl).sorted().collect(Collectors.toList()));
	}

	@Test
	void missingBucketOrFileIsRefused() {
		ValidationException tooFew = assertThrows(ValidationException.class, () -> bl.loadToTable("only-bucket"));
		assertEquals(List.of("INVALID_MENU_CONFIGURATION"), codes(tooFew));
		ValidationException empty = assertThrows(ValidationException.class, () -> bl.loadRoleToTable(null, ""));
		assertEquals(List.of("INVALID_MENU_BUCKET", "INVALID_MENU_FILE"), codes(empty));
	}

	private static List<String> codes(ValidationException exception) {
		return exception.getErrors().stream().map(ValidationError::getCode).collect(Collectors.toList());
	}
}
