/*
 * Checks that a search index write or delete refused by the backend is recorded as a retry Task,
 * and that SearchFailureExecutor replays it once the backend is back. setUp wraps the App Engine
 * API delegate in a proxy. While searchDown is set, the proxy throws an application error for the
 * IndexDocument and DeleteDocument calls, and every other call goes on to the real delegate. Note
 * is a minimal model whose business logic also persists to SEARCH, so saving it goes through the
 * index path that the proxy can break.
 */
package com.vs.eva.gaelibrary.task.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.annotations.Table;
import com.eva.base.cache.CacheManager;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.tasks.model.TaskProgress;
import com.google.appengine.api.search.Document;
import com.google.appengine.api.search.SearchServiceFactory;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;
import com.vs.eva.gaelibrary.search.BaseGAESearchDal;
import com.vs.eva.gaelibrary.search.connection.SearchTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SearchFailureExecutorTest {

	@Table(name = "Note")
	public static class Note extends BaseModel {
		private String text;

		public Note() {
		}

		Note(String text) {
			this.text = text;
		}

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
	}

	public static class NoteBL extends BaseBusinessLogic<Note> {
		public NoteBL() {
			super(Note.class);
		}

		@Override
		public PersistenceType[] getOtherPersistenceTypes() {
			// Adding SEARCH makes NoteBL.save also write a search document, which is the write the
			// first test makes fail.
			return new PersistenceType[] { PersistenceType.SEARCH };
		}
	}

	private final LocalServiceTestHelper services = Example.localServices();
	/**
	 * Read inside the proxy on each call. Tests set it only around the calls that should fail, so
	 * setup and checks reach the real index.
	 */
	private final AtomicBoolean searchDown = new AtomicBoolean();

	@BeforeEach
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
		((com.eva.base.cache.Cache) CacheManager.getInstance().getCache("AppConfiguration")).set("task_base_url", "/tasks");
		// While searchDown is set, the search backend refuses every index write and delete.
		ApiProxy.Delegate real = ApiProxy.getDelegate();
		ApiProxy.setDelegate((ApiProxy.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApiProxy.Delegate.class }, (proxy, method, args) -> {
					// In the delegate's makeSyncCall and makeAsyncCall, the third argument is the
					// API method name. The length check keeps delegate methods with fewer
					// arguments from being matched.
					if (args != null && args.length > 2 && Set.of("IndexDocument", "DeleteDocument").contains(args[2]) && searchDown.get()) {
						throw new ApiProxy.ApplicationException(2, "backend unavailable");
					}
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Rethrowing the cause hands callers the real delegate's exception instead
						// of the reflection wrapper, so normal service errors still surface as
						// they would without the proxy.
						throw e.getCause();
					}
				}));
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void failedIndexWriteIsRetriedByTheExecutor() {
		// Only the save runs while the index refuses writes. The flag is cleared before the
		// document lookup, so that lookup reaches the real index.
		searchDown.set(true);
		Note note = new NoteBL().save(new Note("remember the milk"));
		searchDown.set(false);
		assertNull(BaseGAESearchDal.retrieveDocument("GlobalSearch", note.getSid().toString()));

		// The retry is found by its handler type. Its payload data names the business logic class
		// and the model class, joined by "~~".
		Task retry = new TaskBL<>(Task.class).getByField("type", SearchTransaction.RETRY_HANDLER);
		assertEquals(SearchTransaction.RETRY_QUEUE, retry.getQueueName());
		assertTrue(retry.getPayload().get("data").toString().contains(NoteBL.class.getName() + "~~" + Note.class.getName()));

		TaskProgress progress = new TaskProgress();
		// The first submit writes the document but returns false. Submitting the same task again
		// returns true and sets percent to 100.
		assertFalse(new SearchFailureExecutor().submit(retry, progress));
		assertNotNull(BaseGAESearchDal.retrieveDocument("GlobalSearch", note.getSid().toString()));
		assertTrue(new SearchFailureExecutor().submit(retry, progress));
		assertEquals(100, progress.getPercent());
	}

	@Test
	void failedIndexDeleteIsReplayedAsADelete() {
		// Saved while the index is up, so the document exists before the refused delete.
		Note note = new NoteBL().save(new Note("remember the milk"));
		String sid = note.getSid().toString();
		searchDown.set(true);
		// The delete goes straight through a SearchTransaction and is sent at commit, where the
		// proxy refuses it. The document therefore stays, and a retry task is stored.
		SearchTransaction search = new SearchTransaction(SearchServiceFactory.getSearchService());
		search.delete(new TableSettings<>(Note.class, NoteBL.class), Document.newBuilder().setId(sid).build());
		search.commit();
		searchDown.set(false);
		assertNotNull(BaseGAESearchDal.retrieveDocument("GlobalSearch", sid));

		Task retry = new TaskBL<>(Task.class).getByField("type", SearchTransaction.RETRY_HANDLER);
		new SearchFailureExecutor().submit(retry, new TaskProgress());
		// The replay removes the document, so the retry recorded a delete rather than a write.
		assertNull(BaseGAESearchDal.retrieveDocument("GlobalSearch", sid));
	}
}
