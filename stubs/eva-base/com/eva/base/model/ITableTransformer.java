// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// copies a whole model into a store's record, and back.
package com.eva.base.model;

public interface ITableTransformer<T, E> {

	E toDb(T model, E entity);

	T fromDb(E entity, T model);
}
