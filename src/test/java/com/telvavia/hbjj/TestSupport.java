package com.telvavia.hbjj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import server.ReplacementServer;

/**
 * Shared by the tests: the replacement server, and running the main looper until a background task's effect shows.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static ReplacementServer server() {
		return ReplacementServer.start();
	}

	/** Runs the main looper (tasks posted by background threads) until the condition holds; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
