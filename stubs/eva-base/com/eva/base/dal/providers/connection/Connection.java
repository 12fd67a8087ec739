// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a client of one store; holder keeps the clients that connections share.
package com.eva.base.dal.providers.connection;

import com.eva.base.factory.DefaultHolder;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.transaction.ITransactionManager;

public interface Connection<T> {

	SingletonGenerator.Holder<String, Object> holder = new DefaultHolder<>();

	T get();

	ITransactionManager<?> txnManager();
}
