package org.alralix.async.framework;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 长时间操作进度弹窗 由 {@link BaseHandler} 在 START_TASK 时显示, END_TASK 时关闭
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		// An indeterminate spinner built in code, so the dialog needs no resources.
		setContentView(new ProgressBar(context));
	}
}
