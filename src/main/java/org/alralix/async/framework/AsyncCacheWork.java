package org.alralix.async.framework;

import android.util.Log;

/**
 * 缓存模型 需要处理网络状态改变时使用 {@link AsyncCacheWork}
 * 
 */
public abstract class AsyncCacheWork extends AsyncTask {
	private String TAG = "AsyncCacheWork";

	public AsyncCacheWork(BaseHandler handler) {
		super(handler);
	}

	/* 如果有网络,继续请求网络 */
	public abstract void onQueryWebApi();

	/* 如果没有网络,则查询缓存 */
	public abstract void onQueryCache();

	@Override
	protected void process() {
		// If another task's dialog is still showing, this returns before any query and sends no
		// END_TASK.
		if (!begin()) {
			Log.w(TAG, "hjh ==> \ufffd\ufffd\ufffd\ufffd\ufffd\u0736\ufffd\ufffd\u05b4\ufffd\ufffd");
			return;
		}
		// Offline reads come from the cache and online reads from the web API; both end with
		// END_TASK, even when the query throws.
		try {
			if (!mHandler.isConnected()) {
				onQueryCache();
			} else {
				onQueryWebApi();
			}
		} finally {
			mHandler.sendMessage(BaseHandler.END_TASK);
		}
	}
}
