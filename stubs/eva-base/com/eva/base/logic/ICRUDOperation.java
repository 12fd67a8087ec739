// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the operations of a model's business logic.
package com.eva.base.logic;

import com.eva.base.dal.Filter;

import java.util.List;

public interface ICRUDOperation<T> {

	T save(T model);

	T update(T model);

	T getById(Object id);

	T getByField(String field, String value);

	List<T> getAll(List<Filter> filters);
}
