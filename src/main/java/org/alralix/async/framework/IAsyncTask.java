package org.alralix.async.framework;

/**
 * 异步任务 由 {@link Worker} 在线程中调用 {@link #onProcessing()}
 */
public interface IAsyncTask {

	void onProcessing();
}
