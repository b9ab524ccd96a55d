/*
 * Reflection helpers for entity classes: they find a DAO subclass's entity type, list its instance
 * fields with their types, and read or write any field by name, private ones included.
 */
package org.alralix.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实体类的反射工具
 */
public class BeanTools {

	/**
	 * 取得 XxxDao extends BaseDao&lt;T&gt; 中的实体类 T
	 */
	public static Class getGenericClass(Class clazz) {
		// Precondition: the direct superclass must be parameterized, as in XxxDao extends
		// BaseDao<T>, or this cast throws ClassCastException.
		ParameterizedType type = (ParameterizedType) clazz.getGenericSuperclass();
		// The first type argument must be a plain class, not a type variable, for this cast to
		// hold.
		return (Class) type.getActualTypeArguments()[0];
	}

	/**
	 * "fieldName" 为 String[], "fieldType" 为 Class[], 按声明顺序; static 字段 (如 serialVersionUID) 不是列, 不计入
	 */
	public static Map<Object, Object> getAllField(Class clazz) {
		List<String> names = new ArrayList<String>();
		List<Class> types = new ArrayList<Class>();
		// Fields come in the order getDeclaredFields gives them, and inherited fields are not
		// listed.
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			names.add(field.getName());
			types.add(field.getType());
		}
		// The two arrays share indexes: fieldName[i] has type fieldType[i].
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("fieldName", names.toArray(new String[names.size()]));
		map.put("fieldType", types.toArray(new Class[types.size()]));
		return map;
	}

	/* 读取字段的值, 包括私有字段 */
	public static Object getPrivateProperty(Object object, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		// Only fields declared on the object's own class are found; an inherited or unknown name
		// throws NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(object);
	}

	/* 设置字段的值, 包括私有字段 */
	public static void setFieldValue(Object object, String fieldName, Object value)
			throws IllegalAccessException, NoSuchFieldException {
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(object, value);
	}
}
