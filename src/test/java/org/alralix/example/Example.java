/*
 * Builds the note table from Note's annotations, then inside a network task saves two notes and
 * reads a page back, sending the list to the handler. The handler prints the dialog state at
 * START_TASK and END_TASK and prints each note from disposeMessage. The test thread idles the main
 * looper until END_TASK has been handled.
 */
package org.alralix.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.alralix.annomation.ColumnInt;
import org.alralix.annomation.ColumnPrimaryKey;
import org.alralix.annomation.ColumnString;
import org.alralix.annomation.Table;
import org.alralix.async.framework.AppHandler;
import org.alralix.async.framework.AsyncNetWorkTask;
import org.alralix.async.framework.ExecuteAsyncTaskImpl;
import org.alralix.async.framework.LoadingDialog;
import org.alralix.db.BaseDao;
import org.alralix.db.DBTools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, an app's use of the library under Robolectric: notes saved and read
 * back in a background task behind the loading dialog. It prints and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Table(TableName = "note")
	public static class Note implements Serializable {
		@ColumnPrimaryKey
		@ColumnInt
		private int id;
		@ColumnString(length = 40)
		private String text;
	}

	static class NoteDao extends BaseDao<Note> {
		NoteDao(SQLiteDatabase db) {
			// With true, the DAO serves two saves and a query on one connection, which the test
			// closes itself at the end.
			super(null, db, true);
		}
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = activity.getDatabasePath("notes.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL(DBTools.getCreateSql(Note.class));
		// Final so the anonymous task can use it on its worker thread.
		final NoteDao dao = new NoteDao(db);
		final boolean[] ended = new boolean[1];

		AppHandler handler = new AppHandler(activity) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == START_TASK)
					System.out.println("dialog shown: " + getTempDialog().isShowing());
				if (msg.what == END_TASK)
					System.out.println("dialog closed: " + !getTempDialog().isShowing());
				// Set on every message, so ended tells whether the latest message was END_TASK.
				ended[0] = msg.what == END_TASK;
			}

			@Override
			@SuppressWarnings("unchecked")
			public void disposeMessage(Message msg) {
				// msg.obj is the List<Note> sent with what 1; the cast is unchecked.
				for (Note note : (List<Note>) msg.obj)
					System.out.println("note " + note.id + ": " + note.text);
			}
		};
		handler.setConnectDialog(new LoadingDialog(activity));

		ExecuteAsyncTaskImpl.defaultAsyncExecutor().executeTask(new AsyncNetWorkTask(handler) {
			@Override
			public void dispose() {
				for (String text : new String[] { "buy milk", "call Li" }) {
					Note note = new Note();
					note.text = text;
					dao.save(note);
				}
				// Offset 0, up to 10 rows; the list reaches disposeMessage.
				sendMessage(1, dao.queryPageData(0, 10));
			}
		});
		// Up to 500 polls, 10 ms apart, idling the main looper so the handler's messages run.
		for (int i = 0; i < 500 && !ended[0]; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// The DAO was given true and leaves the connection open, so the test closes it.
		db.close();
	}
}
