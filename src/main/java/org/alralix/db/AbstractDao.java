package org.alralix.db;

import java.io.Serializable;
import java.util.List;

/**
 * Contract for persisting entities of type T, which must be Serializable.
 */
public interface AbstractDao<T extends Serializable> {
	/*
	 * @参数： entity 需要存储的实体类对象
	 */
	void save(T entity);

	/*
	 * @参数 ids 可变参数，主键或非主键
	 */
	void remove(Object... ids);

	/*
	 * @ 实体类中需要更新必须有主键，否则无法更新
	 */
	void upDate(T entity);

	/*
	 * @参数 id 主键 该方法需要实现
	 */
	T queryByPrimaryKey(Object id);

	/*
	 * @参数 offset 查询起始位置 @参数 pagesize 查询数量
	 */
	List<T> queryPageData(int offset, int pagesize);

	/*
	 * @参数 selection sql where 字符串 @参数 selectionArgs 参数数组，填充到selection的？位置
	 */
	long getCount(String selection, String[] selectionArgs);

}
