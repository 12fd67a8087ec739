package com.vs.eva.gaelibrary.example;

import com.eva.base.annotations.Table;
import com.eva.base.cache.CacheManager;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.IPersistenceProvider;
import com.eva.base.dal.providers.PersistenceManager;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.factory.StorageFactory;
import com.eva.base.loader.ServletContextParamLoader;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.transaction.ITransactionManager;
import com.eva.base.transaction.TransactionManager;
import com.eva.base.util.JsonUtil;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalSearchServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.appengine.tools.development.testing.LocalUserServiceTestConfig;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;
import com.vs.eva.gaelibrary.app.role.ApplicationRoleCache;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.cache.ServiceAclCache;
import com.vs.eva.gaelibrary.cache.SynchronizeCache;
import com.vs.eva.gaelibrary.cache.TaskHandlerCache;
import com.vs.eva.gaelibrary.credential.CredentialFactory;
import com.vs.eva.gaelibrary.datastore.BaseGaeDSDal;
import com.vs.eva.gaelibrary.datastore.connection.DSTransactionManager;
import com.vs.eva.gaelibrary.gcs.CloudStorage;
import com.vs.eva.gaelibrary.gcs.CloudStorageOptions;
import com.vs.eva.gaelibrary.gcs.GCSConnection;
import com.vs.eva.gaelibrary.gcs.GCSOption;
import com.vs.eva.gaelibrary.queue.connection.QueueTransactionManager;
import com.vs.eva.gaelibrary.search.BaseGAESearchDal;
import com.vs.eva.gaelibrary.search.connection.SearchTransactionManager;
import com.vs.eva.gaelibrary.task.GaeTaskExecution;
import com.vs.eva.gaelibrary.user.menu.ApplicationMenuCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandIns;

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

	public static final String CONFIG_BUCKET = "demo-config";
	public static final String CREDENTIAL_FILE = "service-account.json";

	private Example() {
	}

	@Table(name = "Book")
	public static class Book extends BaseModel {
		private static final long serialVersionUID = 1L;
		private String title;
		private String author;

		public Book() {
		}

		Book(String title, String author) {
			this.title = title;
			this.author = author;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAuthor() {
			return author;
		}

		public void setAuthor(String author) {
			this.author = author;
		}

		@Override
		public String toString() {
			return title + " by " + author;
		}
	}

	/** Books are stored in the datastore and indexed for search. */
	public static class BookBL extends BaseBusinessLogic<Book> {
		public BookBL() {
			super(Book.class);
		}

		@Override
		public PersistenceType[] getOtherPersistenceTypes() {
			return new PersistenceType[] { PersistenceType.SEARCH };
		}
	}

	public static void main(String[] args) throws Exception {
		LocalServiceTestHelper services = localServices().setUp();
		useCredentials();
		wire(new BaseGaeDSDal<>(), new DSTransactionManager());

		BookBL books = new BookBL();
		books.save(new Book("Dune", "Frank Herbert"));
		books.save(new Book("Emma", "Jane Austen"));
		System.out.println("Found by title: " + books.getByField("title", "Emma"));
		List<Filter> byAuthor = new ArrayList<>(List.of(new SimpleFilter("author", "Herbert")));
		System.out.println("Found in the search index: "
				+ new BaseGAESearchDal<Book>().findAll(byAuthor, null, new TableSettings<>(Book.class, BookBL.class)));

		upload("example-files", "hello.txt", "Hello from Cloud Storage".getBytes(StandardCharsets.UTF_8));
		try (InputStream file = new CloudStorage().stream(new CloudStorageOptions(
				Map.of(GCSOption.BUCKET_NAME, "example-files", GCSOption.FILE_NAME, "hello.txt")))) {
			System.out.println("Read back from Cloud Storage: " + new String(file.readAllBytes(), StandardCharsets.UTF_8));
		}
		services.tearDown();
		// The stand-in servers run on threads of their own; the example is done.
		System.exit(0);
	}

	/** The App Engine services, signed in as ann@example.com (user id 10001); call setUp() before use. */
	public static LocalServiceTestHelper localServices() {
		return new LocalServiceTestHelper(
				new LocalDatastoreServiceTestConfig().setApplyAllHighRepJobPolicy(),
				new LocalSearchServiceTestConfig(), new LocalMemcacheServiceTestConfig(),
				new LocalTaskQueueTestConfig().setQueueXmlPath("src/test/resources/queue.xml"),
				new LocalUserServiceTestConfig())
				.setEnvAppId("demo-project").setEnvIsLoggedIn(true).setEnvEmail("ann@example.com").setEnvAuthDomain("example.com")
				.setEnvAttributes(Map.of("com.google.appengine.api.users.UserService.user_id_key", "10001"));
	}

	/**
	 * Starts the stand-in servers and gives the application its credential: a service-account key
	 * file for the dev credential manager, the servlet-context parameters that name the bucket file
	 * each connection reads its credential from, and that file in the bucket. Then registers a
	 * GCSConnection and CloudStorage for FILES.
	 */
	public static void useCredentials() throws Exception {
		StandIns.start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String key = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		Map<String, String> account = new LinkedHashMap<>();
		account.put("type", "service_account");
		account.put("project_id", AppEngineProperty.PROJECT_ID);
		account.put("private_key_id", UUID.randomUUID().toString());
		account.put("private_key", key);
		account.put("client_email", "app@" + AppEngineProperty.PROJECT_ID + ".iam.gserviceaccount.com");
		account.put("client_id", "1");
		account.put("token_uri", "https://oauth2.googleapis.com/token");
		byte[] json = JsonUtil.toJson(account).getBytes(StandardCharsets.UTF_8);
		Path file = Files.createTempFile("service-account", ".json");
		Files.write(file, json);
		System.setProperty("GOOGLE_APPLICATION_CREDENTIALS", file.toString());

		ServletContextParamLoader params = ServletContextParamLoader.getInstance();
		params.put("config_bucket", CONFIG_BUCKET);
		params.put(AppEngineProperty.PROJECT_ID + "_files_auth_file_json", CREDENTIAL_FILE);
		params.put(AppEngineProperty.PROJECT_ID + "_db_auth_file_json", CREDENTIAL_FILE);

		GCSConnection withDevCredential = new GCSConnection();
		withDevCredential.useCredential(CredentialFactory.getManager().getDefaultCredential());
		ConnectionManager.register(PersistenceType.FILES, withDevCredential);
		upload(CONFIG_BUCKET, CREDENTIAL_FILE, json);
		ConnectionManager.register(PersistenceType.FILES, new GCSConnection());
		StorageFactory.register(PersistenceType.FILES, new CloudStorage());
	}

	/** Stores the bytes in the bucket under the name, through CloudStorage. */
	public static void upload(String bucket, String name, byte[] content) {
		new CloudStorage().upload(new ByteArrayInputStream(content), new CloudStorageOptions(Map.of(GCSOption.BUCKET_NAME,
				bucket, GCSOption.GUID, name, GCSOption.FILE_NAME, name, GCSOption.REFERENCE_ID, "example")));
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
		CacheManager.register(new ServiceAclCache());
		CacheManager.register(new ApplicationRoleCache<>());
		CacheManager.register(new ApplicationMenuCache<>());
		TaskBL.register(new GaeTaskExecution());
	}
}
