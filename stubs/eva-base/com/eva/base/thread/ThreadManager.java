// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// where the framework gets its threads.
package com.eva.base.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public abstract class ThreadManager {

	public abstract ThreadFactory daemonThreadFactory();

	public abstract ThreadFactory backgroundThreadFactory();

	public abstract ExecutorService executorService();
}
