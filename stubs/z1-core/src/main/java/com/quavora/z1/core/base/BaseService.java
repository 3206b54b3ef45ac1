package com.quavora.z1.core.base;

/**
 * Stand-in for the platform's com.quavora.z1.core: the CRUD calls of an entity service.
 */
public interface BaseService<T> {

	int add(T entity) throws Exception;

	T addEntity(T entity) throws Exception;

	T getEntity(String rwid) throws Exception;

	int modify(T entity) throws Exception;

	int removeById(String rwid) throws Exception;
}
