/*
 * Base handler that tracks one loading dialog across task start and end, and answers the
 * connectivity check tasks use. setConnectDialog stores the dialog twice. connectDialog is the one
 * on screen and is cleared after each dismiss. tempDialog keeps the dialog so the next
 * showConnectDialog can restore it. isConnecting is left to subclasses, and the handler also holds
 * the Worker a task assigns.
 */
package org.alralix.async.framework;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import org.alralix.tools.NetWorkTools;

/**
 * 项目中使用的消息分发中心 继承自 {@link Handler} 提供了以下几个方法
 * {@link #isConnecting()}、{@link #isConnected()}、{@link #showDialog(boolean)}、
 * {@link #setConnectDialog(LoadingDialog)}、{@link #getConnectDialog()}
 * 使用时建议使用它的子类 {@link AppHandler} 在使用 {@link AppHandler} 必须有且只能有一个 {@link AppHandler}
 * 长时间操作进度弹窗,且最好使用异步操作,否则可能会造成主线程卡住或挂死
 * 
 * @see {@link AppHandler}
 */
public abstract class BaseHandler extends Handler {
	protected Context context;
	protected LoadingDialog connectDialog;
	/**
	 * 可能会用到的消息常量 若你愿意使用,可以添加它们的ID到你的 Handler 中
	 */
	public static final int START_TASK = 0x0FFFFFF1;
	/* 当使用 AppHandler 时请勿随意使用该常量 */
	public static final int END_TASK = 0x0FFFFFF2;
	public static final int UNKOWN_ERROR = -1001;
	public static final int ERROR_NETWORK = -1000;

	private boolean showDialog = true;
	private int theme;
	private View view;
	protected Worker worker;
	private LoadingDialog tempDialog;

	public boolean isConnected() {
		return NetWorkTools.isConnected(context);
	}

	public BaseHandler(Context context) {
		this.context = context;
	}

	public abstract boolean isConnecting();

	/**
	 * 设置是否允许弹出进度对话框 ,默认true
	 */
	public void showDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	protected void sendMessage(int msg) {
		// Posts the code as Message.what to this handler's own queue, so handleMessage runs on the
		// handler's thread, not the caller's.
		obtainMessage(msg).sendToTarget();
	}

	protected void sendMessage(int msg, Object result) {
		obtainMessage(msg, result).sendToTarget();
	}

	/**
	 * 如果你愿意使用默认的弹窗,调用该方法即可,
	 * 
	 * @see #showConnectDialog()
	 */
	public void setConnectDialog(LoadingDialog dialog) {
		this.tempDialog = dialog;
		this.connectDialog = dialog;
	}

	protected void showConnectDialog() {
		// With no dialog set, START_TASK shows nothing.
		if (connectDialog == null) {
			// After a dismiss nulled connectDialog, the saved tempDialog takes its place again, so
			// one dialog serves every task.
			connectDialog = tempDialog;
		}
		if (showDialog && connectDialog != null) {
			connectDialog.show();
		}
	}

	protected void shutDownConnectDialog() {
		try {
			if (connectDialog != null) {
				connectDialog.dismiss();
				// Nulling the field lets AppHandler.isConnecting report false, and lets the next
				// showConnectDialog restore tempDialog.
				connectDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Worker getWorker() {
		return worker;
	}

	public void setWorker(Worker mWorker) {
		this.worker = mWorker;
	}

	/*
	 * 若需要定制进度对话框
	 */
	@Deprecated
	public void setConnectDialogProperty(int theme, View view) {
		this.theme = theme;
		this.view = view;
	}

	public LoadingDialog getConnectDialog() {
		return connectDialog;
	}

	public LoadingDialog getTempDialog() {
		return tempDialog;
	}

	public void setTempDialog(LoadingDialog tempDialog) {
		this.tempDialog = tempDialog;
	}
}
