/*
 * Tests BaseUi's background HTTP helpers through RecordingUi, which logs each delivery to
 * doTaskComplete together with whether it ran on the main thread. Tasks are started with
 * doTaskAsync or doPostTaskAsync, and await waits until the log holds the expected number of
 * entries. The tests cover a good reply, a missing path, an unreachable port, POST bodies with
 * null parameters, and the loading dialog's lifetime.
 */
package com.telvavia.hbjj.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.telvavia.hbjj.TestSupport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BaseUiTest {

	/** Records each (task id, result) that reaches doTaskComplete, and whether it came on the main thread. */
	public static class RecordingUi extends BaseUi {
		final List<Object[]> done = new ArrayList<Object[]>();

		@Override
		public void doTaskComplete(int taskid, String result) {
			// super runs first, so each record is added after BaseUi's own completion handling.
			super.doTaskComplete(taskid, result);
			done.add(new Object[] { taskid, result, Looper.myLooper() == Looper.getMainLooper() });
		}
	}

	/**
	 * JUnit creates a new test object for each test, so every test gets its own activity and an
	 * empty log.
	 */
	private final RecordingUi ui = Robolectric.buildActivity(RecordingUi.class).setup().get();

	private void await(final int count) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting on the count means tasks must be awaited one at a time if their order is
				// to be asserted.
				return ui.done.size() >= count;
			}
		});
	}

	@Test
	public void getDeliversTheBodyOrNullWithItsTaskIdOnTheMainThread() throws Exception {
		TestSupport.server();
		ui.setStopLoadDialog = false;
		ui.doTaskAsync(3, ReplacementServer.BASE + "phone/szjj/checkVersion?version=999");
		await(1);
		ui.doTaskAsync(4, ReplacementServer.BASE + "phone/szjj/none");
		await(2);
		// Binding port 0 and closing the socket gives a local port that nothing listens on, so
		// task 5 cannot connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		ui.doTaskAsync(5, "http://127.0.0.1:" + closed.getLocalPort() + "/phone/szjj/checkVersion");
		await(3);
		assertEquals(3, ui.done.get(0)[0]);
		assertEquals("{\"status\":\"0\"}", ui.done.get(0)[1]);
		assertEquals(4, ui.done.get(1)[0]);
		// A missing path and a refused connection both deliver null with their task id, rather
		// than throwing.
		assertNull(ui.done.get(1)[1]);
		assertEquals(5, ui.done.get(2)[0]);
		assertNull(ui.done.get(2)[1]);
		for (Object[] d : ui.done) {
			assertEquals(true, d[2]);
		}
		// No dialog was ever created, because setStopLoadDialog was false for these tasks.
		assertNull(ui.p_dialog);
	}

	@Test
	public void postWithNullParamsOrNullValueReachesTheServer() throws Exception {
		// The request log is shared across the server's life, so only entries after before belong
		// to this test.
		List<String> all = TestSupport.server().requests();
		int before = all.size();
		ui.setStopLoadDialog = false;
		ui.doPostTaskAsync(1, ReplacementServer.BASE + "phone/szjj/getSlide", null);
		await(1);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ids", null);
		ui.doPostTaskAsync(2, ReplacementServer.BASE + "phone/szjj/getSlide", params);
		await(2);
		List<String> requests = new ArrayList<String>(all.subList(before, all.size()));
		assertTrue(requests.contains("POST /phone/szjj/getSlide"));
		// A parameter whose value is null is sent as ids with an empty value.
		assertTrue(requests.contains("POST /phone/szjj/getSlide|ids="));
		assertTrue(((String) ui.done.get(1)[1]).contains("\"status\":\"1\""));
	}

	@Test
	public void loadDialogShowsWhileATaskRunsAndCloses() throws Exception {
		TestSupport.server();
		ui.doTaskAsync(1, ReplacementServer.BASE + "phone/szjj/checkVersion?version=999");
		// The dialog is already showing when doTaskAsync returns, before any reply.
		assertTrue(ui.p_dialog.isShowing());
		await(1);
		assertFalse(ui.p_dialog.isShowing());
	}
}
