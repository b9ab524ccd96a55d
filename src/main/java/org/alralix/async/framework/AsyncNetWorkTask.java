/*
 * Runs a network task body on the worker thread. With no connection it posts ERROR_NETWORK and
 * stops; otherwise begin must admit it, dispose runs, and END_TASK is posted even if dispose
 * throws.
 */
package org.alralix.async.framework;

import android.util.Log;

/**
 * 网络请求模型
 * @see AsyncCacheWork     若需要缓存支持尽量使用它
 */
public abstract class AsyncNetWorkTask extends AsyncTask {
	private String TAG = "AsyncNetWorkTask";

	public AsyncNetWorkTask(BaseHandler handler) {
		super(handler);
	}

	/* 在子线程中执行网络请求和其他处理任务 */
	public abstract void dispose();

	@Override
	protected void process() {
		if (!mHandler.isConnected()) {
			mHandler.sendMessage(BaseHandler.ERROR_NETWORK);
			return;
		}
		if (!begin()) {
			Log.w(TAG, "hjh ==> \ufffd\ufffd\ufffd\ufffd\ufffd\u0736\ufffd\ufffd\u05b4\ufffd\ufffd");
			return;
		}
		try {
			dispose();
		} finally {
			mHandler.sendMessage(BaseHandler.END_TASK);
		}
	}
}
