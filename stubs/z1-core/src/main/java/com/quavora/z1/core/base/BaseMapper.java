package com.quavora.z1.core.base;

/**
 * Stand-in for the platform's com.quavora.z1.core: the primary-key statements that every
 * entity mapper holds.
 */
public interface BaseMapper<T> {

	T selectByPrimaryKey(String rwid);

	int updateByPrimaryKeySelective(T entity);

	int deleteByPrimaryKey(String rwid);
}
