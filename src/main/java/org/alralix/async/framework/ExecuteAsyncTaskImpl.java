/*
 * Runs IAsyncTask objects wrapped in Worker runnables on one of three paths: a shared bounded
 * thread pool, a lazily made single-thread executor, or a fresh daemon thread. Every path records
 * its worker in mQueue, and the pool path also records it in wList. Each Worker calls removeWorker
 * when its task ends, and closeTask and closeAllTask call it too. The lists and the pool are
 * static, so all instances share them, and defaultAsyncExecutor hands out one shared instance.
 */
package org.alralix.async.framework;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 使用 {@link ThreadPoolExecutor} 管理异步任务
 * @see #executeTask(IAsyncTask)
 */
public class ExecuteAsyncTaskImpl {

	private static ExecuteAsyncTaskImpl instance;
	/**
	 * Holds every worker not yet finished or closed, from all three paths; it is also the lock for
	 * both lists.
	 */
	private static final ArrayList<Worker> mQueue = new ArrayList<Worker>();
	/**
	 * Only pool workers appear here, which tells removeWorker which ones can also be pulled from
	 * the pool's wait queue.
	 */
	private static ArrayList<Worker> wList = new ArrayList<Worker>();
	// 核心线程池的数量，同时能够执行的线程数量
	private static int CORE_POOL_SIZE = 8;
	// 最大线程池数量
	private static int MAX_POOL_SIZE = 10;
	// 空闲线程存活时间(秒)
	private static int KEEP_LIVE_TIME = 5;
	// 线程池中的任务队列
	private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
			10);
	// 通过线程工厂来创建一个一个的对象，可以给每个线程指定具体的名字
	private static ThreadFactory threadFactory = new ThreadFactory() {

		// 通过原子类计数
		private AtomicInteger integer = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "myThreadPool thread :"
					+ integer.getAndIncrement());
			// Daemon threads do not keep the JVM running once other threads end.
			thread.setDaemon(true);
			return thread;
		}
	};
	// 创建一个线程池执行器
	private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_LIVE_TIME, TimeUnit.SECONDS,
			workQueue, threadFactory);

	// 单线程化的Executor
	private ExecutorService mSingleService;

	public ExecuteAsyncTaskImpl() {
		// Clears the static mQueue, so a new instance drops earlier entries from it; wList is left
		// as is.
		mQueue.clear();
	}

	// 执行异步任务的主要方法
	public Worker executeTask(IAsyncTask task) {
		Worker worker = new Worker(this, task);
		synchronized (mQueue) {
			mQueue.add(worker);
			wList.add(worker);
		}
		// With 8 core threads, a queue of 10 and at most 10 threads, 8 tasks start at once, the
		// next 10 wait, and 2 more get extra threads; a 21st concurrent task is rejected and leaves
		// both lists before the exception reaches the caller.
		try {
			threadPool.execute(worker);
		} catch (RejectedExecutionException e) {
			removeWorker(worker);
			throw e;
		}
		return worker;
	}

	// 执行一个单线程化的异步任务
	public Worker executeSingleTask(IAsyncTask task) {
		Worker worker = new Worker(this, task);
		if (mSingleService == null) {
			mSingleService = Executors.newSingleThreadExecutor();
		}
		synchronized (mQueue) {
			mQueue.add(worker);
		}
		mSingleService.execute(worker);
		return worker;
	}

	// 执行一个新开辟线程的异步任务
	// 使用这个任务的时候，会新开辟一个线程，这是需要特别注意的一点。
	public Worker executeTaskOnNewThread(IAsyncTask task) {
		Worker woker = new Worker(this, task);
		synchronized (mQueue) {
			mQueue.add(woker);
		}
		Thread t = new Thread(woker);
		t.setDaemon(true);
		t.setName("#Async Task for New Thread");
		t.start();
		return woker;
	}

	public void closeTask(Worker worker) {
		removeWorker(worker);
	}

	public void closeAllTask() {
		synchronized (mQueue) {
			// Iterates over a copy because removeWorker edits mQueue during the loop.
			for (Worker worker : new ArrayList<Worker>(mQueue)) {
				removeWorker(worker);
			}
		}
	}

	protected void removeWorker(Worker woker) {
		if (woker == null)
			return;
		synchronized (mQueue) {
			mQueue.remove(woker);
			if (wList.contains(woker)) {
				wList.remove(woker);
				// Drops the worker from the pool's wait queue if it has not started; a running
				// worker keeps running.
				threadPool.remove(woker);
			}
		}
	}

	// 通过这个静态方法获取ExecuteAsyncTaskImpl的实例
	public static ExecuteAsyncTaskImpl defaultAsyncExecutor() {
		if (instance == null) {
			instance = new ExecuteAsyncTaskImpl();
		}
		return instance;
	}
}
