/*
 * Turns a class annotated with Table into SQLite DDL. The table name comes from the Table
 * annotation, and the column definitions come from the column annotations on its declared fields.
 * Each method returns an empty string for a class without Table.
 */
package org.alralix.db;

import java.lang.reflect.Field;

import org.alralix.annomation.ColumnBinary;
import org.alralix.annomation.ColumnBoolean;
import org.alralix.annomation.ColumnDate;
import org.alralix.annomation.ColumnDouble;
import org.alralix.annomation.ColumnFloat;
import org.alralix.annomation.ColumnInt;
import org.alralix.annomation.ColumnLong;
import org.alralix.annomation.ColumnPrimaryKey;
import org.alralix.annomation.ColumnString;
import org.alralix.annomation.ColumnText;
import org.alralix.annomation.Table;

public class DBTools {

	
	/**
	 * Wraps the column list as "create table name (... )" after cutting it at its last comma. With
	 * no annotated field that index is -1, and substring throws.
	 */
	public static String getCreateSql(Class clazz){
		String sql = "";
		if(clazz.isAnnotationPresent(Table.class)){
			Table table = (Table) clazz.getAnnotation(Table.class);
			String tableName = table.TableName();
			Field[] fields = clazz.getDeclaredFields();
			String content = getContent(fields);
			content = content.substring(0, content.lastIndexOf(","));
			sql = "create table "+tableName+" ("+content+" )";
		}
		return sql;
	}
	
	
	/**
	 * The first field marked both ColumnPrimaryKey and ColumnInt is written first, followed by the
	 * key type text from its annotation, and the first branch of the second loop excludes it. Each
	 * other field gets only the first type that matches in the else-if order, so ColumnString with
	 * length 20 on a field called name adds "name varchar(20),".
	 */
	private static String getContent(Field[] fields){
		String content = "";
		
		for(Field field : fields){
			field.setAccessible(true);
			if(field.isAnnotationPresent(ColumnPrimaryKey.class)&&field.isAnnotationPresent(ColumnInt.class)){
				ColumnPrimaryKey columnPrimaryKey = field
						.getAnnotation(ColumnPrimaryKey.class);
				content += field.getName()
						+ columnPrimaryKey.TYPE().getContent() + ",";
				break;
			}
		}

		for (Field f : fields) {
			f.setAccessible(true);
			if (f.isAnnotationPresent(ColumnInt.class)
					&& !f.isAnnotationPresent(ColumnPrimaryKey.class)) {
				content += f.getName() + " integer,";
			} else if (f.isAnnotationPresent(ColumnText.class)) {
				content += f.getName() + " text,";
			} else if (f.isAnnotationPresent(ColumnFloat.class)) {
				content += f.getName() + " float,";
			} else if (f.isAnnotationPresent(ColumnDouble.class)) {
				content += f.getName() + " double,";
			} else if (f.isAnnotationPresent(ColumnString.class)) {
				ColumnString columnString = f.getAnnotation(ColumnString.class);
				content += f.getName() + " varchar(" + columnString.length()
						+ "),";
			} else if (f.isAnnotationPresent(ColumnDate.class)) {
				content += f.getName() + " date,";
			} else if (f.isAnnotationPresent(ColumnBinary.class)) {
				content += f.getName() + " blob,";
			} else if (f.isAnnotationPresent(ColumnBoolean.class)) {
				content += f.getName() + " boolean,";
			} else if (f.isAnnotationPresent(ColumnLong.class)) {
				// ColumnLong maps to NUMBER, a declared type that SQLite gives numeric affinity.
				content += f.getName() + " NUMBER,";
			}

		}
		return content;
		
	}
	
	/**
	 * Yields "drop table if exists name", so the statement runs without error when the table is
	 * absent.
	 */
	public static String getDeleteSql(Class clazz){
		String sql = "";
		if(clazz.isAnnotationPresent(Table.class)){
			Table table = (Table)clazz.getAnnotation(Table.class);
			String tableName = table.TableName();
			sql = "drop table if exists "+tableName;
		}
		return sql;
	}
	
	public static String getTableName(Class clazz) {
		String tableName = "";
		if (clazz.isAnnotationPresent(Table.class)) {
			Table table = (Table) clazz.getAnnotation(Table.class);
			tableName = table.TableName();
		}
		return tableName;
	}
	
}
