package com.mivanix.lms.db.dao;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.List;

/**
 * DataBaseOperationInterface
 * 
 * ClassName: IBaseDAO <br/>
 * 
 * @param <T>
 * @param <PK>
 */
public interface IBaseDAO<T extends Serializable, PK extends Serializable> {

	/**
	 * 获取数据库的公共方法
	 * 
	 * @param isReadable
	 *            是否是读数据库
	 * @return
	 */
	public SQLiteDatabase getDataBase(boolean isReadable);

	/**
	 * 创建表
	 */
	public void createTable();

	/**
	 * 
	 * insert:插入一行数据. <br/>
	 * 
	 * @param entity
	 * @return
	 * @see
	 */
	public long insert(T entitiy);

	/**
	 * 
	 * delete:(删除数据). <br/>
	 * 
	 * @param entity
	 * @return
	 * @see
	 */
	public int delete(T entitiy);

	/**
	 * 
	 * deleteById:(根据Id删除数据). <br/>
	 * 
	 * @param id
	 * @return
	 * @see
	 */
	public int deleteById(PK id);

	/**
	 * 
	 * deleteAll:(删除所有数据). <br/>
	 * 
	 * @return
	 * @see
	 */
	public int deleteAll();

	/**
	 * 
	 * update:(根据ID更新). <br/>
	 * 
	 * @param T
	 *            entity
	 * @return
	 * @see
	 */
	public int update(T entity);

	/**
	 * 
	 * query:(根据ID查询). <br/>
	 * 
	 * @param id
	 * @return T
	 * @see
	 */
	public T query(PK id);

	/**
	 * 
	 * findAll:(查询所有). <br/>
	 * 
	 * @return List<T>
	 * @see
	 */
	public List<T> findAll();

}
