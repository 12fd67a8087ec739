package com.vs.eva.gaelibrary.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eva.base.cache.CacheManager;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.app.configuration.GAEAppConfiguration;
import com.vs.eva.gaelibrary.app.configuration.GAEAppConfigurationBL;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LookupCachesTest {
	private final LocalServiceTestHelper services = Example.localServices();

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void handlersAndAclRolesAreFoundThroughTheirCaches() {
		Example.upload(Example.CONFIG_BUCKET, "handlers.json",
				"[{\"name\":\"mail\",\"executor\":\"com.example.MailExecutor\"}]".getBytes(StandardCharsets.UTF_8));
		Example.upload(Example.CONFIG_BUCKET, "acl.json",
				"{\"/orders\":{\"get\":{\"/list\":[\"admin\",\"clerk\"]}}}".getBytes(StandardCharsets.UTF_8));
		GAEAppConfigurationBL<GAEAppConfiguration> loader = new GAEAppConfigurationBL<>(GAEAppConfiguration.class);
		loader.loadTaskHandlerToTable(Example.CONFIG_BUCKET, "handlers.json");
		loader.loadServiceAclToTable(Example.CONFIG_BUCKET, "acl.json");

		TaskHandlerCache handlers = (TaskHandlerCache) CacheManager.getInstance().getCache("TaskHandler");
		assertEquals("com.example.MailExecutor", handlers.get("mail").getExecutor());
		assertNull(handlers.get("fax"));
		ServiceAclCache acls = (ServiceAclCache) CacheManager.getInstance().getCache("ServiceAcl");
		assertEquals(List.of("admin", "clerk"), acls.get("get:/orders/list"));
		assertNull(acls.get("get:/orders/secret"));
	}
}
