/*
 * Robolectric tests of BaseDao and DBTools on a real SQLite file: create and drop SQL, saving
 * entities and ContentValues, queries by key, page and raw SQL, updates, removals, and what
 * failures and bad SQL return. Outside a transaction each DAO call closes its database, so each
 * call here goes through open() to get a fresh connection. setUp builds the person table from
 * Person's annotations before each test.
 */
package org.alralix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.alralix.annomation.ColumnBoolean;
import org.alralix.annomation.ColumnDouble;
import org.alralix.annomation.ColumnInt;
import org.alralix.annomation.ColumnLong;
import org.alralix.annomation.ColumnPrimaryKey;
import org.alralix.annomation.ColumnString;
import org.alralix.annomation.Table;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {

	@Table(TableName = "person")
	public static class Person implements Serializable {
		/**
		 * Static, so the create SQL checked below gives it no column.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Saves leave the key out, so SQLite numbers rows 1, 2, 3 in save order.
		 */
		@ColumnPrimaryKey
		@ColumnInt
		private int id;
		@ColumnString(length = 20)
		private String name;
		@ColumnInt
		private int age;
		@ColumnLong
		private long born;
		@ColumnDouble
		private double height;
		@ColumnBoolean
		private boolean married;

		public Person() {
		}

		Person(String name, int age, long born, double height, boolean married) {
			this.name = name;
			this.age = age;
			this.born = born;
			this.height = height;
			this.married = married;
		}
	}

	static class PersonDao extends BaseDao<Person> {
		private final File file;

		PersonDao(File file) {
			super(null, SQLiteDatabase.openOrCreateDatabase(file, null), false);
			this.file = file;
		}

		/* Outside a transaction every call closes the database, so each call gets a new one. */
		PersonDao open() {
			openDataBase(SQLiteDatabase.openOrCreateDatabase(file, null), false);
			return this;
		}
	}

	private File file;
	private PersonDao dao;

	@Before
	public void setUp() {
		file = RuntimeEnvironment.getApplication().getDatabasePath("people.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The table exists before any DAO is made.
		db.execSQL(DBTools.getCreateSql(Person.class));
		db.close();
		dao = new PersonDao(file);
	}

	private static void assertPerson(Person p, String name, int age, long born, double height,
			boolean married) {
		assertEquals(name, p.name);
		assertEquals(age, p.age);
		assertEquals(born, p.born);
		assertEquals(height, p.height, 0);
		assertEquals(married, p.married);
	}

	@Test
	public void createAndDropSqlRunOnSqlite() {
		// ColumnLong maps to NUMBER, ColumnBoolean to boolean and ColumnDouble to double.
		assertEquals("create table person (id integer primary key autoincrement,name varchar(20),"
				+ "age integer,born NUMBER,height double,married boolean )",
				DBTools.getCreateSql(Person.class));
		assertEquals("person", DBTools.getTableName(Person.class));
		assertEquals("", DBTools.getTableName(String.class));

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL(DBTools.getDeleteSql(Person.class));
		Cursor c = db.rawQuery("select name from sqlite_master where name=?",
				new String[] { "person" });
		// After the drop, sqlite_master no longer lists the table.
		assertFalse(c.moveToFirst());
		c.close();
		db.close();
	}

	@Test
	public void savedEntitiesReadBackAsTheyWereSaved() {
		dao.open().save(new Person("Ann", 30, 1234567890123L, 1.65, true));
		dao.open().save(new Person("Bob", 41, -5L, 1.8, false));
		ContentValues values = new ContentValues();
		values.put("name", "Cy");
		values.put("age", 25);
		values.put("married", true);
		// Saving ContentValues returns the new row id, 3 after two saves; the unset born and
		// height read back as 0.
		assertEquals(3, dao.open().save(values));

		assertPerson(dao.open().queryByPrimaryKey(1), "Ann", 30, 1234567890123L, 1.65, true);
		// (1, 2) acts as offset 1, limit 2: it skips Ann and returns Bob and Cy.
		List<Person> page = dao.open().queryPageData(1, 2);
		assertEquals(2, page.size());
		assertPerson(page.get(0), "Bob", 41, -5L, 1.8, false);
		assertPerson(page.get(1), "Cy", 25, 0, 0, true);
		// Ann (30) and Bob (41) are over 29, so Bob, id 2, comes second.
		List<Person> older = dao.open().queryPageData("select * from person where age>?",
				new String[] { "29" });
		assertEquals(2, older.size());
		assertEquals(2, older.get(1).id);
		assertEquals("Cy", dao.open().queryForObject("select * from person where id=?",
				new String[] { "3" }).name);
		assertEquals(3, dao.open().getCount("select count(*) from person", null));
	}

	@Test
	public void updatesAndRemovalsChangeOnlyTheirRows() {
		for (String name : new String[] { "Ann", "Bob", "Cy", "Dan" }) {
			dao.open().save(new Person(name, 20, 0, 1.5, false));
		}
		// Read back, changed, and written whole by its key with upDate.
		Person ann = dao.open().queryByPrimaryKey(1);
		ann.age = 31;
		ann.married = true;
		dao.open().upDate(ann);
		ContentValues values = new ContentValues();
		values.put("name", "Bo");
		// Returns the number of rows changed, 1 here.
		assertEquals(1, dao.open().updateByPrimaryKey("2", values));

		// Fields left alone in ann keep their saved values.
		assertPerson(dao.open().queryByPrimaryKey(1), "Ann", 31, 0, 1.5, true);
		assertEquals("Bo", dao.open().queryByPrimaryKey(2).name);
		assertTrue(dao.open().isExistsByField("name", "Bo"));

		// Ids 1 and 3 go; removeByField then drops Dan, id 4, leaving only Bo.
		dao.open().remove(1, 3);
		assertEquals(1, dao.open().removeByField("name", "Dan"));
		assertFalse(dao.open().isExistsById("1"));
		assertTrue(dao.open().isExistsById("2"));
		assertEquals(1, dao.open().getCount("select count(*) from person", null));
	}

	@Test
	public void failedSavesAndUnreadableRowsAreNotShownAsSuccess() {
		ContentValues values = new ContentValues();
		values.put("name", "Eve");
		values.put("age", "old");
		// age gets the non-numeric text "old" in an integer column; the test requires that no
		// Person comes back for that row.
		dao.open().save(values);
		assertNull(dao.open().queryByPrimaryKey(1));

		// The database is still closed by the save before.
		try {
			// No open() first; the save must throw rather than return as if it had saved.
			dao.save(new Person("Fay", 20, 0, 1.5, false));
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void missingRowsAndBadSqlGiveEmptyAnswers() {
		// A missing id gives false or null, not an exception.
		assertFalse(dao.open().isExistsById("9"));
		assertNull(dao.open().queryByPrimaryKey(9));
		assertNull(dao.open().queryForObject("select * from person where id=?",
				new String[] { "9" }));
		// A query on a missing table gives 0 instead of throwing.
		assertEquals(0, dao.open().getCount("select count(*) from nowhere", null));
		// Outside a transaction the call closed the database it was given.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		dao.openDataBase(db, false);
		dao.execSQL("delete from person");
		// execSQL outside a transaction closed the database it was handed.
		assertFalse(db.isOpen());
	}
}
