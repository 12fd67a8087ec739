package com.vs.eva.gaelibrary.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.LockException;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.thread.GaeThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GAECacheTest {

	/** Squares, read through Memcache; a negative number has no entry. */
	static class SquareCache extends GAECache<Integer, Integer> {
		final List<Integer> queried = new ArrayList<>();

		SquareCache() {
			super("Square");
		}

		@Override
		protected Integer query(Integer key) {
			queried.add(key);
			return key < 0 ? null : key * key;
		}
	}

	private final LocalServiceTestHelper services = Example.localServices();

	@BeforeEach
	void setUp() {
		services.setUp();
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void missIsQueriedOnceAndKept() {
		SquareCache cache = new SquareCache();
		assertEquals(9, cache.get(3));
		assertEquals(9, cache.get(3));
		assertNull(cache.get(-1));
		assertNull(cache.get(-1));
		assertEquals(List.of(3, -1, -1), cache.queried);

		cache.set(4, 17);
		assertEquals(17, cache.get(4));
		cache.invalidate(3);
		assertFalse(cache.has(3));
		assertTrue(cache.has(4));
		cache.flush();
		assertFalse(cache.has(4));
	}

	@Test
	void lockExcludesAnotherHolderUntilReleased() throws Exception {
		SynchronizeCache locks = new SynchronizeCache();
		ExecutorService requestThreads = new GaeThreadManager().executorService();
		assertTrue(locks.lock("job-1", 1000));

		ExecutionException waited = assertThrows(ExecutionException.class,
				() -> requestThreads.submit(() -> locks.lock("job-1", 300)).get());
		assertEquals("LOCK_WAIT_TIMEOUT", ((LockException) waited.getCause()).getErrorCode());
		locks.release("job-1");
		assertTrue(requestThreads.submit(() -> locks.lock("job-1", 300)).get());

		BaseEvaException noQuery = assertThrows(BaseEvaException.class, () -> locks.query("job-1"));
		assertEquals("QUERY_LOCK_NOT_ALLOWED", noQuery.getErrorCode());
	}

	@Test
	void lockHeldByAnotherInstanceTimesOutAndIsTakenOnceReleased() {
		SynchronizeCache locks = new SynchronizeCache();
		MemcacheService shared = MemcacheServiceFactory.getMemcacheService(SynchronizeCache.NAME);
		shared.put("job-2", 1L);
		assertThrows(LockException.class, () -> locks.lock("job-2", 300));
		shared.delete("job-2");
		assertTrue(locks.lock("job-2", 300));
	}

	@Test
	void sharedLockNeverReleasedExpiresAfterAnHour() {
		long[] now = { System.currentTimeMillis() };
		services.tearDown();
		services.setClock(() -> now[0]).setUp();
		SynchronizeCache locks = new SynchronizeCache();
		locks.lock("job-3", 300);
		now[0] += TimeUnit.HOURS.toMillis(1) + 1000;
		assertFalse(locks.has("job-3"));
	}
}
