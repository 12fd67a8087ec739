// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// keeps the current transaction of one store for the calling thread.
package com.eva.base.transaction;

public interface ITransactionManager<T extends ITransaction<?, ?>> {

	default T startTransaction() {
		return getOrStartTransaction();
	}

	T getOrStartTransaction();

	T commit();

	T rollback();

	T current();
}
