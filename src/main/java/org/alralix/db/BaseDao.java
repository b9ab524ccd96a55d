/*
 * Maps an annotated entity class T onto one SQLite table. The constructor finds the entity class
 * from the subclass's generic parameter, reads the table name and primary key through reflection,
 * and builds the insert and update SQL in advance. save and upDate fill those statements with
 * field values taken in field-name order, and the query methods turn cursor rows back into
 * entities through getEntityFromCursor. All operations share one SQLiteDatabase handle; outside
 * transaction mode most of them close it when they finish, so openDataBase must supply a new
 * handle before the next call.
 */
package org.alralix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.alralix.annomation.ColumnInt;
import org.alralix.annomation.ColumnPrimaryKey;
import org.alralix.annomation.Table;
import org.alralix.tools.BeanTools;

public abstract class BaseDao<T extends Serializable> implements AbstractDao<T> {

	private SQLiteDatabase dataBase;

	/**
	 * When false, most operations close dataBase in their finally block, so each call uses the
	 * handle once; when true the handle stays open across calls.
	 */
	private boolean isTransaction;
	protected Class<T> entityClass;
	protected String tableName;
	protected String saveSql;
	protected String updateSql;
	/**
	 * Cursor column index for each entity field, in the order of the fieldName array from
	 * BeanTools.getAllField; rebuilt on every getEntityFromCursor call.
	 */
	protected int[] fieldPostion;
	/**
	 * Primary key column; it stays "id" unless the entity has a field marked both ColumnPrimaryKey
	 * and ColumnInt.
	 */
	protected String mPrimaryKey = "id";

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSaveSql() {
		return saveSql;
	}

	public void setSaveSql(String saveSql) {
		this.saveSql = saveSql;
	}

	public String getUpdateSql() {
		return updateSql;
	}

	public void setUpdateSql(String updateSql) {
		this.updateSql = updateSql;
	}

	@SuppressWarnings("unchecked")
	protected BaseDao(Context context, SQLiteDatabase db, boolean isTranstion) {
		isTransaction = false;
		dataBase = null;
		entityClass = (Class<T>) BeanTools
				.getGenericClass(getClass());
		tableName = DBTools.getTableName(entityClass);
		// The key must be settled before initSaveSql and initUpdateSql run, since both leave that
		// column out of the value list and the update puts it in the where clause.
		if ("".equals(getPrimaryValue(entityClass)) == false)
			setPrimaryKey(getPrimaryValue(entityClass));
		saveSql = initSaveSql();
		// dataBase has to be assigned before initFieldPostion, which runs a query on it; with a
		// null handle that query fails and fieldPostion stays null.
		dataBase = db;
		isTransaction = isTranstion;
		updateSql = initUpdateSql();
		fieldPostion = initFieldPostion();

	}

	@SuppressWarnings("unchecked")
	private String getPrimaryValue(Class clazz) {

		String value = "";
		if (clazz.isAnnotationPresent(Table.class)) {
			Field[] fields = clazz.getDeclaredFields();

			for (Field field : fields) {
				field.setAccessible(true);
				if (field.isAnnotationPresent(ColumnPrimaryKey.class)
						&& field.isAnnotationPresent(ColumnInt.class)) {
					value = field.getName();
					break;
				}

			}
		}
		return value;
	}

	/**
	 * Gives the DAO a new handle, which is needed after a non-transaction call has closed the
	 * previous one.
	 */
	protected void openDataBase(SQLiteDatabase db, boolean isTransaction) {
		dataBase = db;
		this.isTransaction = isTransaction;
	}

	@Override
	public void save(T entity) {

		try {
			Object objs[] = getSaveValue(entity);
			dataBase.execSQL(saveSql, objs);
		} catch (Exception e) {
			throw new RuntimeException(e);

		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	/**
	 * Returns the row id from insert, or 0 if an exception was thrown; insert itself reports -1 on
	 * a failed insert without throwing.
	 */
	public long save(ContentValues values) {
		try {
			return dataBase.insert(tableName, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;

		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}

		}
	}

	@Override
	public void remove(Object... obj) {

		try {
			if (obj.length > 0) {
				// Builds one placeholder per id, so three ids give "delete from T where id
				// in(?,?,?)"; with no ids nothing runs.
				StringBuilder sb = new StringBuilder();
				for (Object id : obj) {
					sb.append("?").append(",");
				}
				sb.deleteCharAt(sb.length() - 1);
				dataBase.execSQL("delete from " + tableName + " where "
						+ mPrimaryKey + " in(" + sb + ")", obj);
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	/**
	 * The column name is concatenated into the where clause and only the value is bound; 0 is
	 * returned on exception.
	 */
	public int removeByField(String columnName, String value) {
		try {
			return dataBase.delete(tableName, columnName + "=?",
					new String[] { value });
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}

		return 0;
	}

	public int removeByCondition(String whereCalues, String[] args) {

		try {
			return dataBase.delete(tableName, whereCalues, args);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}

		return 0;
	}

	public void removeBySQL(String sql) {
		try {
			dataBase.execSQL(sql);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	/**
	 * Updates rows whose primary key column equals key and returns the count from update, or 0 on
	 * exception.
	 */
	public int updateByPrimaryKey(String key, ContentValues values) {
		try {
			return dataBase.update(tableName, values, mPrimaryKey + "=?",
					new String[] { key });
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
		return 0;
	}

	public int update(ContentValues values, String whereClause, String args[]) {
		try {
			return dataBase.update(tableName, values, whereClause, args);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
		return 0;

	}

	@Override
	public void upDate(T entity) {

		try {
			Object objs[] = getUpdateValue(entity);
			dataBase.execSQL(updateSql, objs);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	public boolean isExistsById(String key) {
		try {
			return isExistsByField(mPrimaryKey, key);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}

	}

	public boolean isExistsByField(String fieldName, String condition) {

		StringBuilder sql = new StringBuilder("");
		sql.append("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE ")
				.append(fieldName).append(" =?");
		try {
			return isExistsBySQL(sql.toString(), new String[] { condition });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	/**
	 * Expects a query whose first column is a count, like the one isExistsByField builds. It is
	 * true only when that value is above 0, and false when there is no row or any exception
	 * occurs.
	 */
	public boolean isExistsBySQL(String sql, String[] args) {

		Cursor cursor = null;
		try {
			cursor = dataBase.rawQuery(sql, args);
			if (!cursor.moveToFirst())
				return false;
			int count = cursor.getInt(0);
			return count > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (!isTransaction) {
				closeDatabase(cursor);

			}
		}

	}

	@Override
	public T queryByPrimaryKey(Object id) {
		// Returns null when no row has that key.
		return queryForObject("select * from " + tableName + " where "
				+ mPrimaryKey + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Maps only the first row and gives null when the query returns nothing. Exceptions from
	 * rawQuery propagate, because there is no catch.
	 */
	public T queryForObject(String sql, String[] args) {
		Cursor cursor = null;
		T ob = null;
		try {
			cursor = dataBase.rawQuery(sql, args);
			if (cursor.moveToFirst())
				ob = getEntityFromCursor(cursor);
			return ob;
		} finally {
			if (!isTransaction) {
				closeDatabase(cursor);

			}

		}
	}

	@Override
	public List<T> queryPageData(int startRow, int rowNum) {
		Cursor cursor = null;
		List<T> result = new ArrayList<T>(0);
		cursor = dataBase.rawQuery("select * from " + tableName
				+ " limit ?, ?", new String[] { String.valueOf(startRow),
				String.valueOf(rowNum) });
		while (cursor.moveToNext()) {
			result.add(getEntityFromCursor(cursor));
		}
		return result;
	}

	/**
	 * Every row becomes an entity through getEntityFromCursor, so a row that fails to map is added
	 * to the list as null.
	 */
	public List<T> queryPageData(String sql, String[] args) {
		Cursor cursor = null;
		List<T> result = null;
		try {
			cursor = dataBase.rawQuery(sql, args);
			result = new ArrayList<T>();
			while (cursor.moveToNext()) {
				result.add(getEntityFromCursor(cursor));
			}
			return result;
		} finally {
			if (!isTransaction) {
				closeDatabase(cursor);

			}
		}

	}

	public List<T> queryPageData(String[] colums, String whereCalus,
			String args[], String groupBy, String having, String orderBy,
			String limit) {
		Cursor cursor = null;
		List<T> result = null;
		try {
			cursor = dataBase.query(tableName, colums, whereCalus, args,
					groupBy, having, orderBy, limit);
			result = new ArrayList<T>();
			while (cursor.moveToNext()) {
				result.add(getEntityFromCursor(cursor));
			}
			return result;
		} finally {
			if (!isTransaction) {
				closeDatabase(cursor);

			}
		}
	}

	/**
	 * Reads the first column of the first row as a long, and returns 0 when there are no rows or
	 * an exception occurs.
	 */
	@Override
	public long getCount(String sql, String[] args) {
		Cursor cursor = null;
		try {
			cursor = dataBase.rawQuery(sql, args);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else
				return 0;

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (!isTransaction) {
				closeDatabase(cursor);
			}
		}

	}

	/**
	 * For field names a, id, b with key id this yields "insert into T(a,b) values(?,?)".
	 * getSaveValue must produce its values in the same order from the same field list.
	 */
	protected String initSaveSql() {
		Map<Object, Object> fileds = BeanTools.getAllField(entityClass);
		String[] fieldNames = (String[]) fileds.get("fieldName");
		StringBuffer str1 = new StringBuffer();
		StringBuffer str2 = new StringBuffer();
		for (String str : fieldNames) {
			if (str.equals(mPrimaryKey))
				continue;
			str1.append(str).append(',');
			str2.append("?,");
		}
		str1.deleteCharAt(str1.length() - 1);
		str2.deleteCharAt(str2.length() - 1);
		return "insert into " + tableName + "(" + str1.toString()
				+ ") values(" + str2.toString() + ")";

	}

	/**
	 * For a, id, b the loop builds "update T set a=?, b=?, ". Deleting the character at length - 2
	 * drops the final comma but keeps the space before "where id=?".
	 */
	protected String initUpdateSql() {
		Map<Object, Object> fileds = BeanTools.getAllField(entityClass);
		String[] fieldNames = (String[]) fileds.get("fieldName");
		StringBuffer buffer = new StringBuffer();
		buffer.append("update " + tableName + " set ");
		for (String str : fieldNames) {
			if (str.equals(mPrimaryKey))
				continue;
			buffer.append(str).append("=?, ");
		}
		buffer.deleteCharAt(buffer.length() - 2);
		buffer.append("where " + mPrimaryKey + "=?");
		return buffer.toString();
	}

	/**
	 * The array is sized len - 1 on the rule that exactly one field name equals mPrimaryKey; the
	 * key is skipped because the insert statement omits that column.
	 */
	protected Object[] getSaveValue(T ob) throws IllegalAccessException,
			NoSuchFieldException {
		Map<Object, Object> fields = BeanTools.getAllField(entityClass);
		String[] fieldNames = (String[]) fields.get("fieldName");
		int len = fieldNames.length;
		Object[] result = new Object[len - 1];
		int p = 0;
		for (int i = 0; i < len; i++) {

			if (mPrimaryKey.equals(fieldNames[i]))
				continue;
			result[p++] = BeanTools.getPrivateProperty(ob,
					fieldNames[i]);
		}
		return result;
	}

	/**
	 * Collects non-key values in field order and appends the key last, so a, id, b gives [a, b,
	 * id] to match the set list and where clause of the update. The key field is read as an
	 * Integer.
	 */
	protected Object[] getUpdateValue(T ob) throws Exception {
		Map<Object, Object> fields = BeanTools.getAllField(entityClass);
		String[] fieldNames = (String[]) fields.get("fieldName");
		int len = fieldNames.length;
		Object[] value = new Object[len - 1];

		int p = 0;
		int id = 0;
		for (int i = 0; i < len; i++) {
			if (mPrimaryKey.equals(fieldNames[i])) {
				id = (Integer) BeanTools.getPrivateProperty(ob,
						fieldNames[i]);
				continue;
			}
			value[p++] = BeanTools.getPrivateProperty(ob,
					fieldNames[i]);
		}
		Object[] result = new Object[len];
		System.arraycopy(value, 0, result, 0, value.length);
		result[len - 1] = id;

		return result;
	}

	/**
	 * Looks up each field's column index from a cursor of at most two rows, and getColumnIndex
	 * gives -1 for an absent column. If the table has no rows every entry stays 0; on any
	 * exception null is returned.
	 */
	protected int[] initFieldPostion() {
		try {
			Map<Object, Object> fields = BeanTools.getAllField(entityClass);
			String[] fieldNames = (String[]) fields.get("fieldName");
			int len = fieldNames.length;
			int[] postion = new int[len];
			Cursor cursor = dataBase.rawQuery("select * from " + tableName
					+ " limit ?, ?", new String[] { "0", "2" });
			if (cursor.moveToNext()) {
				for (int i = 0; i < len; i++) {
					postion[i] = cursor.getColumnIndex(fieldNames[i]);
				}
			}
			cursor.close();
			return postion;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	@SuppressWarnings("unchecked")
	public T getEntityFromCursor(Cursor cursor) {
		Map<Object, Object> fields = BeanTools.getAllField(entityClass);
		fieldPostion = initFieldPostion();
		String[] fieldNames = (String[]) fields.get("fieldName");
		Class[] fieldTypes = (Class[]) fields.get("fieldType");
		int count = fieldNames.length;
		T entity = null;
		try {
			entity = entityClass.newInstance();
			for (int i = 0; i < count; i++) {
				// Every column is read as a string and parsed by the field's simple type name.
				// Null columns and types not listed leave the field at its default. On an
				// exception, null is returned rather than a partly filled entity.
				String type = fieldTypes[i].getSimpleName();
				String db_data = cursor.getString(fieldPostion[i]);
				if (db_data != null) {
					if ("String".equals(type)) {
						BeanTools.setFieldValue(entity, fieldNames[i],
								db_data);
					} else if ("int".equals(type)) {
						BeanTools.setFieldValue(entity, fieldNames[i],
								Integer.parseInt(db_data));
					} else if ("long".equals(type)) {
						BeanTools.setFieldValue(entity, fieldNames[i],
								Long.parseLong(db_data));
					} else if ("float".equals(type)) {
						BeanTools.setFieldValue(entity, fieldNames[i],
								Float.parseFloat(db_data));
					} else if ("byte[]".equals(type)) {
						// Binary fields receive the bytes of the column's string value, encoded in
						// the platform default charset.
						BeanTools.setFieldValue(entity, fieldNames[i],
								db_data.getBytes());
					} else if ("double".equals(type)) {
						BeanTools.setFieldValue(entity, fieldNames[i],
								Double.parseDouble(db_data));
					} else if ("boolean".equals(type)) {
						// A boolean becomes true for "1" or for any text that Boolean.parseBoolean
						// accepts, such as "true".
						BeanTools.setFieldValue(entity, fieldNames[i],
								"1".equals(db_data) || Boolean.parseBoolean(db_data));
					}
				}
			}
			return entity;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	// ///////////////////////////////////////非接口/////////////////////////////////////
	public void execSQL(String sql) {
		try {
			dataBase.execSQL(sql);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	public void execSQL(String sql, Object[] objs) {
		try {
			dataBase.execSQL(sql, objs);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isTransaction) {
				closeDatabase(null);

			}
		}
	}

	public String getPrimaryKey() {
		return mPrimaryKey;
	}

	public void setPrimaryKey(String primary) {
		mPrimaryKey = primary;
	}


	/**
	 * Closes the shared handle if there is one, then the cursor when one is given; later calls
	 * need openDataBase before they can use the database again.
	 */
	public void closeDatabase(Cursor cursor) {
		if (this.dataBase != null)
			this.dataBase.close();
		if (cursor != null)
			cursor.close();
	}

}
