// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// sleeping without an InterruptedException to handle.
package com.eva.base.util;

import java.util.concurrent.TimeUnit;

public final class ThreadUtil {

	private ThreadUtil() {
	}

	public static void sleepQuietly(long duration, TimeUnit unit) {
		try {
			unit.sleep(duration);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
