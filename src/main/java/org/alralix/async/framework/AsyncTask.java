/*
 * Base for tasks run by Worker: onProcessing calls the subclass's process, and the helpers relay
 * message codes to the BaseHandler held in mHandler.
 */
package org.alralix.async.framework;

public abstract class AsyncTask implements IAsyncTask {

	protected BaseHandler mHandler; // 持有一个负责处理消息的Handler

	public AsyncTask(BaseHandler handler) {
		this.mHandler = handler;
	}

	@Override
	public final void onProcessing() {
		process();
	}

	protected abstract void process();

	/* 仅负责给BaseHandler 发送消息 */
	protected void sendMessage(int msg) {
		mHandler.sendMessage(msg);
	}

	protected void sendMessage(int msg, Object result) {
		mHandler.sendMessage(msg, result);
	}

	/*检查并设置相应状态*/
	protected final boolean begin() {
		// With no handler the task runs and no START_TASK is sent; otherwise START_TASK is sent
		// only when isConnecting reports no dialog showing.
		if (mHandler == null)
			return true;
		if (!mHandler.isConnecting()) {
			sendMessage(BaseHandler.START_TASK);
			return true;
		} else {
			return false;
		}
	}

	/*设置工作者*/
	public void setWorker(Worker worker) {
		mHandler.setWorker(worker);
	}
	
}
