/*
 * One shared logger writes error-level Android log lines and turns a throwable into its
 * stack-trace text.
 */
package org.alralix.tools;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppLogger {

	private static final AppLogger instance = new AppLogger();

	public static AppLogger getInstance() {
		return instance;
	}

	public void e(String tag, String msg) {
		// String.valueOf turns a null message into the text null.
		Log.e(tag, String.valueOf(msg));
	}

	/* 异常的堆栈信息 */
	public String getErrorMsg(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
