package com.quavora.z1.core.base;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the platform's com.quavora.z1.core: CRUD by primary key over the entity's
 * mapper; a modify writes only the fields that are set.
 */
public abstract class BaseServiceImpl<T> implements BaseService<T> {

	@Autowired
	protected BaseMapper<T> mapper;

	@Override
	public T getEntity(String rwid) throws Exception {
		return mapper.selectByPrimaryKey(rwid);
	}

	@Override
	public int modify(T entity) throws Exception {
		return mapper.updateByPrimaryKeySelective(entity);
	}

	@Override
	public int removeById(String rwid) throws Exception {
		return mapper.deleteByPrimaryKey(rwid);
	}
}
