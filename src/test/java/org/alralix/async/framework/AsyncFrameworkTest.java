/*
 * Robolectric tests of the async framework: network tasks running off the main thread behind the
 * loading dialog, failing and offline tasks, cache work picking web or cache, the single-thread
 * queue and closing queued tasks. The handler records each message's what in seen and keeps copies
 * of the messages handed to disposeMessage. Handler messages run only when the main looper is
 * idled, which waitFor does while it polls.
 */
package org.alralix.async.framework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AsyncFrameworkTest {

	private final List<Integer> seen = new ArrayList<Integer>();
	private final List<Message> disposed = new ArrayList<Message>();
	/**
	 * Synchronized because tasks add to it from worker threads.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final ExecuteAsyncTaskImpl executor = ExecuteAsyncTaskImpl.defaultAsyncExecutor();
	private Activity activity;
	private AppHandler handler;
	private LoadingDialog dialog;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new AppHandler(activity) {
			@Override
			public void handleMessage(Message msg) {
				seen.add(msg.what);
				super.handleMessage(msg);
			}

			@Override
			public void disposeMessage(Message msg) {
				// Message.obtain copies the message, since the original can be recycled once
				// handling ends.
				disposed.add(Message.obtain(msg));
			}
		};
		dialog = new LoadingDialog(activity);
		handler.setConnectDialog(dialog);
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 seconds), running queued main-looper messages
	 * each time, and fails if the condition still does not hold.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the framework's connectivity check sees the device as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void networkTaskRunsOffMainThreadBehindTheDialog() throws Exception {
		// The latch holds the first task inside dispose, so the dialog stays up while a second
		// task is tried.
		final CountDownLatch release = new CountDownLatch(1);
		final Thread main = Thread.currentThread();
		final Thread[] ran = new Thread[1];
		executor.executeTask(new AsyncNetWorkTask(handler) {
			@Override
			public void dispose() {
				ran[0] = Thread.currentThread();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// The test expects what 7 and "rows" to reach disposeMessage.
				sendMessage(7, "rows");
			}
		});
		waitFor(dialog::isShowing);

		// While the dialog shows, a second task does not begin.
		new AsyncNetWorkTask(handler) {
			@Override
			public void dispose() {
				calls.add("second");
			}
		}.onProcessing();

		// Releasing the first task lets it send its message and finish, which should close the
		// dialog.
		release.countDown();
		waitFor(() -> seen.contains(BaseHandler.END_TASK));
		assertFalse(dialog.isShowing());
		assertNotSame(main, ran[0]);
		assertEquals(1, disposed.size());
		assertEquals(7, disposed.get(0).what);
		assertEquals("rows", disposed.get(0).obj);
		// The second task's dispose never ran while the dialog was showing.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void failingTaskStillClosesTheDialogAndNoDialogIsShownWithoutOne() throws Exception {
		executor.executeTask(new AsyncNetWorkTask(handler) {
			@Override
			public void dispose() {
				// The exception leaves dispose, yet END_TASK is still expected, so the dialog
				// still closes.
				throw new IllegalStateException("task failed");
			}
		});
		waitFor(() -> seen.contains(BaseHandler.END_TASK));
		assertFalse(dialog.isShowing());

		// A handler with no dialog set: the task must still run and its start and end messages
		// must be handled.
		executor.executeTask(new AsyncNetWorkTask(new AppHandler(activity)) {
			@Override
			public void dispose() {
				calls.add("no dialog");
			}
		});
		waitFor(() -> calls.contains("no dialog"));
		// Handles the messages this dialog-less task left on the main looper.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void offlineNetworkTaskToastsAndHandsOnTheError() throws Exception {
		goOffline();
		executor.executeTask(new AsyncNetWorkTask(handler) {
			@Override
			public void dispose() {
				calls.add("dispose");
			}
		});
		waitFor(() -> !disposed.isEmpty());
		// Offline, the task hands ERROR_NETWORK to disposeMessage instead of running dispose.
		assertEquals(BaseHandler.ERROR_NETWORK, disposed.get(0).what);
		// The text of the toast shown when there is no network.
		assertEquals("暂时没有网络信号或数据连接", ShadowToast.getTextOfLatestToast());
		// Offline, neither START_TASK nor END_TASK is sent.
		assertEquals(Arrays.asList(BaseHandler.ERROR_NETWORK), seen);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void cacheWorkQueriesWebOnlineAndCacheOffline() throws Exception {
		AsyncCacheWork work = new AsyncCacheWork(handler) {
			@Override
			public void onQueryWebApi() {
				calls.add("web");
			}

			@Override
			public void onQueryCache() {
				calls.add("cache");
			}
		};
		// One work object runs twice: online it queries the web, then offline the cache.
		executor.executeTask(work);
		waitFor(() -> seen.contains(BaseHandler.END_TASK));
		goOffline();
		executor.executeTask(work);
		// Each run sends START_TASK and END_TASK, so two runs give four messages.
		waitFor(() -> seen.size() == 4);

		assertEquals(Arrays.asList("web", "cache"), calls);
		assertEquals(Arrays.asList(BaseHandler.START_TASK, BaseHandler.END_TASK,
				BaseHandler.START_TASK, BaseHandler.END_TASK), seen);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void singleTasksRunOneAtATimeInOrder() throws Exception {
		final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		for (int i = 0; i < 3; i++) {
			final String name = "task" + i;
			// Three single tasks, expected to run in submission order on one shared thread.
			executor.executeSingleTask(() -> {
				calls.add(name);
				threads.add(Thread.currentThread().getName());
			});
		}
		final String[] own = new String[1];
		// A task on its own thread, which carries a fixed name.
		executor.executeTaskOnNewThread(() -> own[0] = Thread.currentThread().getName());
		waitFor(() -> threads.size() == 3 && own[0] != null);

		assertEquals(Arrays.asList("task0", "task1", "task2"), calls);
		assertEquals(threads.get(0), threads.get(1));
		assertEquals(threads.get(0), threads.get(2));
		assertEquals("#Async Task for New Thread", own[0]);
	}

	@Test
	public void closedTasksStillQueuedNeverRun() throws Exception {
		final CountDownLatch started = new CountDownLatch(8);
		final CountDownLatch release = new CountDownLatch(1);
		// Eight tasks hold every core thread of the pool, so the next ones wait in its queue.
		for (int i = 0; i < 8; i++) {
			executor.executeTask(() -> {
				started.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
		}
		// All eight are running, so the three tasks after them wait in the queue.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		Worker first = executor.executeTask(() -> calls.add("first"));
		executor.executeTask(() -> calls.add("second"));
		executor.executeTask(() -> calls.add("third"));
		// Both closes happen before release, so none of the three queued tasks may run.
		executor.closeTask(first);
		executor.closeAllTask();

		release.countDown();
		// A later task serves as a marker; once it has run, the closed tasks have had their turn,
		// and the 100 ms sleep leaves time for any that still ran to show up in calls.
		final CountDownLatch after = new CountDownLatch(1);
		executor.executeTask(after::countDown);
		assertTrue(after.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertTrue(calls.isEmpty());
	}
}
