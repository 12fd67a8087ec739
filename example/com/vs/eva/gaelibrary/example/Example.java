package com.vs.eva.gaelibrary.example;

import com.eva.base.cache.CacheManager;
import com.eva.base.dal.providers.IPersistenceProvider;
import com.eva.base.dal.providers.PersistenceManager;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.transaction.ITransactionManager;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalSearchServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.appengine.tools.development.testing.LocalUserServiceTestConfig;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.cache.SynchronizeCache;
import com.vs.eva.gaelibrary.cache.TaskHandlerCache;
import com.vs.eva.gaelibrary.queue.connection.QueueTransactionManager;
import com.vs.eva.gaelibrary.search.BaseGAESearchDal;
import com.vs.eva.gaelibrary.search.connection.SearchTransactionManager;
import com.vs.eva.gaelibrary.task.GaeTaskExecution;

/**
 * The library used the way an App Engine application uses it. Its set-up (local App Engine
 * services, system properties, the framework's registrations) is the application's part, which
 * the tests share.
 */
public final class Example {

	static {
		// A dev server sets these before the application loads; AppEngineProperty reads them once.
		System.setProperty("com.google.appengine.application.id", "demo-project");
		System.setProperty("com.google.appengine.application.version", "1");
		System.setProperty("com.google.appengine.runtime.environment", "Development");
		System.setProperty("com.google.appengine.runtime.version", "Google App Engine/2.0.39");
	}

	private Example() {
	}

	/** The App Engine services, signed in as ann@example.com; call setUp() before use. */
	public static LocalServiceTestHelper localServices() {
		return new LocalServiceTestHelper(
				new LocalDatastoreServiceTestConfig().setApplyAllHighRepJobPolicy(),
				new LocalSearchServiceTestConfig(), new LocalMemcacheServiceTestConfig(),
				new LocalTaskQueueTestConfig().setQueueXmlPath("src/test/resources/queue.xml"),
				new LocalUserServiceTestConfig())
				.setEnvAppId("demo-project").setEnvIsLoggedIn(true).setEnvEmail("ann@example.com").setEnvAuthDomain("example.com");
	}

	/** Registers the framework's parts with the given DB store. */
	public static void wire(IPersistenceProvider<?> db, ITransactionManager<?> dbTransactions) {
		PersistenceManager.register(db);
		PersistenceManager.register(new BaseGAESearchDal<>());
		TransactionManager.register(PersistenceType.DB, dbTransactions);
		TransactionManager.register(PersistenceType.SEARCH, new SearchTransactionManager());
		TransactionManager.register(PersistenceType.QUEUE, new QueueTransactionManager());
		CacheManager.register(new AppConfigurationCache());
		CacheManager.register(new SynchronizeCache());
		CacheManager.register(new TaskHandlerCache());
		TaskBL.register(new GaeTaskExecution());
	}
}
