package org.alralix.async.framework;

public class Worker implements Runnable {

	private ExecuteAsyncTaskImpl executor;

	private IAsyncTask asyncTask;

	public Worker(ExecuteAsyncTaskImpl executor, IAsyncTask task) {
		this.executor = executor;
		this.asyncTask = task;
	}

	@Override
	public void run() {
		// The worker leaves the executor's lists once onProcessing ends, even by an exception.
		try {
			asyncTask.onProcessing();
		} finally {
			removeWorker();
		}
	}

	private void removeWorker() {
		executor.removeWorker(this);
	}

}
