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
		// The worker leaves the executor's lists only after onProcessing returns normally.
		asyncTask.onProcessing();
		removeWorker();
	}

	private void removeWorker() {
		executor.removeWorker(this);
	}

}
