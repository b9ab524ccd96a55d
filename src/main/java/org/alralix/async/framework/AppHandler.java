/*
 * Turns task messages into UI feedback on the handler's thread. START_TASK shows the loading
 * dialog and END_TASK dismisses it. A network error shows a short toast and is then passed to
 * disposeMessage, as is every unknown code.
 */
package org.alralix.async.framework;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

/**
 * 项目全局消息装置 继承自 {@link BaseHandler}
 * 
 * 应尽量使用该{@link AppHandler} 处理全局消息,并在子类中重写 {@link #disposeMessage(Message)} 方法 ,可以在 该方法中
 * 添加处理其他类型消息的策略
 * 
 */
public class AppHandler extends BaseHandler {

	private Context context;
	private final String TAG = "AppHandler";

	public AppHandler(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean isConnecting() {
		// A task counts as running only while the dialog is on screen, so with dialogs disabled or
		// unset, begin never blocks a new task.
		return connectDialog != null ? connectDialog.isShowing() : false;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ERROR_NETWORK:
			showHint("暂时没有网络信号或数据连接");
			disposeMessage(msg);
			break;
		case START_TASK:
			Log.d(TAG, "hjh==> connect begin !");
			showConnectDialog();

			break;
		case END_TASK:
			shutDownConnectDialog();
			Log.d(TAG, "hjh==> connect end !");
			break;

		default:
			disposeMessage(msg);
			break;
		}

	}

	// 以Toast形式给用户进行"短暂"的提示
	public void showHint(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	// 处理其他类型的消息 若需要添加新的消息处理策略,重写该方法
	public void disposeMessage(Message msg) {
	}

}
