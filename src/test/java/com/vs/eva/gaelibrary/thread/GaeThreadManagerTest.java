/*
 * Checks GaeThreadManager's executor and the per-thread state kept by ThreadContext, under local
 * App Engine services. The executor test shows that a submitted callable runs on a thread other
 * than the caller's and can still write to the local Datastore. The ThreadContext tests show three
 * things: the transaction and record count belong to one thread; search documents queued for
 * update or removal merge by index name across calls; and clearTransactionData empties those lists
 * and the count but keeps the recorded records.
 */
package com.vs.eva.gaelibrary.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Transaction;
import com.google.appengine.api.search.Document;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.transaction.ThreadContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GaeThreadManagerTest {
	private final LocalServiceTestHelper services = Example.localServices();

	@BeforeEach
	void setUp() {
		services.setUp();
	}

	@AfterEach
	void tearDown() {
		// ThreadContext state stays on the thread after a test. Both clears run because
		// clearTransactionData alone leaves the records, as the last test shows.
		ThreadContext.clearTransactionData();
		ThreadContext.clearRecordsInTransaction();
		services.tearDown();
	}

	@Test
	void executorRunsCallablesOnRequestThreads() throws Exception {
		GaeThreadManager threads = new GaeThreadManager();
		ExecutorService executor = threads.executorService();
		Thread caller = Thread.currentThread();
		Object key = executor.submit(() -> {
			assertNotEquals(caller, Thread.currentThread());
			// put returns the new entity's Key, which travels back through the Future as an Object
			// and is cast for the lookup on the caller's thread.
			return DatastoreServiceFactory.getDatastoreService().put(new Entity("Job"));
		}).get();
		assertEquals("Job", DatastoreServiceFactory.getDatastoreService().get((com.google.appengine.api.datastore.Key) key).getKind());
		assertNotNull(threads.backgroundThreadFactory());
		// Shutting down keeps the executor's threads from outliving the test.
		executor.shutdown();
	}

	@Test
	void transactionStateIsPerThread() throws Exception {
		Transaction transaction = DatastoreServiceFactory.getDatastoreService().beginTransaction();
		ThreadContext.setTransaction(transaction);
		// The count is set to 5 and then raised by 3, so the check below expects 8.
		ThreadContext.setRecordCount(5);
		ThreadContext.incrementRecordCount(3);
		// A fresh thread sees no transaction, while this thread still holds the one it set.
		Thread other = new Thread(() -> assertNull(ThreadContext.getTransaction()));
		other.start();
		other.join();
		assertEquals(transaction, ThreadContext.getTransaction());
		assertEquals(8, ThreadContext.getRecordCount());
		// Ends the Datastore transaction opened at the start of the test.
		transaction.rollback();
	}

	@Test
	void searchDocumentsMergeAndClearKeepsRecords() {
		Document first = Document.newBuilder().setId("1").build();
		Document second = Document.newBuilder().setId("2").build();
		ThreadContext.addToModifiedSearchDocs(Map.of("Article", new ArrayList<>(List.of(first))));
		// A second add under "Article" is merged into the same entry, giving [first, second].
		ThreadContext.addToModifiedSearchDocs(Map.of("Article", List.of(second)));
		ThreadContext.addToRemoveSearchDocs(Map.of("Article", new ArrayList<>(List.of("3"))));
		// Removals under a new index name are added beside the existing "Article" entry, not
		// merged into it.
		ThreadContext.addToRemoveSearchDocs(Map.of("Note", List.of("4")));
		ThreadContext.addRecords("Article", 1L);
		// The same record added twice is kept twice: the records map ends as Article to [1, 1].
		ThreadContext.addRecords("Article", 1L);
		assertEquals(List.of(first, second), ThreadContext.getModifiedSearchDocumentsInTransaction().get("Article"));
		assertEquals(Map.of("Article", List.of("3"), "Note", List.of("4")), ThreadContext.getRemovedSearchDocumentsInTransaction());

		ThreadContext.clearTransactionData();
		assertTrue(ThreadContext.getModifiedSearchDocumentsInTransaction().isEmpty());
		assertTrue(ThreadContext.getRemovedSearchDocumentsInTransaction().isEmpty());
		assertEquals(0, ThreadContext.getRecordCount());
		// Clearing resets the count to 0 and empties both document maps, but the records map is
		// untouched.
		assertEquals(Map.of("Article", List.of(1L, 1L)), ThreadContext.getRecordsInTransaction());
	}
}
