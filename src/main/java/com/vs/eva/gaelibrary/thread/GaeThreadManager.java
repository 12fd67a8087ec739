/*
 * Supplies App Engine thread factories to the base ThreadManager and builds executors on the
 * request-scoped factory.
 */
package com.vs.eva.gaelibrary.thread;

import com.eva.base.thread.ThreadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GaeThreadManager extends ThreadManager {

	@Override
	public ThreadFactory daemonThreadFactory() {
	    return com.google.appengine.api.ThreadManager.currentRequestThreadFactory();
	}

	@Override
	public ThreadFactory backgroundThreadFactory() {
	    return com.google.appengine.api.ThreadManager.backgroundThreadFactory();
	}

	@Override
	public ExecutorService executorService() {
	    // A SynchronousQueue stores nothing, so with zero core threads and no practical maximum
	    // each task gets an idle thread or a new one. Idle threads end after two seconds, and each
	    // call makes a fresh pool.
	    SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
	    return new ThreadPoolExecutor(
	        0, Integer.MAX_VALUE, // pool size
	        2L, TimeUnit.SECONDS, // keep alive
	        queue,
	        daemonThreadFactory()
	    );
	}

}
