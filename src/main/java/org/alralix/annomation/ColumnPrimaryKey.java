package org.alralix.annomation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键列, 与 {@link ColumnInt} 一起使用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColumnPrimaryKey {

	Type TYPE() default Type.AUTO_INCREMENT;

	enum Type {
		// The database assigns the key, since BaseDao's insert leaves it out.
		AUTO_INCREMENT(" integer primary key autoincrement");

		private final String content;

		Type(String content) {
			this.content = content;
		}

		/* 紧接在主键名之后的 SQL, 以空格开头 */
		public String getContent() {
			return content;
		}
	}
}
