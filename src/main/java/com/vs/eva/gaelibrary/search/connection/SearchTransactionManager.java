/*
 * Keeps at most one SearchTransaction in a ThreadSingleton slot and starts it on demand from the
 * SEARCH connection. The slot is cleared after commit or rollback, so a later startTransaction can
 * open a new transaction instead of throwing ANOTHER_TRANSACTION_INPROGRESS.
 */
package com.vs.eva.gaelibrary.search.connection;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.exception.InternalException;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.transaction.ITransactionManager;

public class SearchTransactionManager implements
		ITransactionManager<SearchTransaction> {
	private SingletonGenerator.ThreadSingleton<SearchTransaction> singleton = new SingletonGenerator.ThreadSingleton<>();

	@Override
	public SearchTransaction startTransaction() {
		if (null != singleton.get()) {
			throw new InternalException("ANOTHER_TRANSACTION_INPROGRESS");
		}
		return getOrStartTransaction();
	}

	@Override
	public SearchTransaction getOrStartTransaction() {
		// The factory runs only when the slot is empty. It fails with CONNECTION_NOT_EXISTS if no
		// SEARCH connection is registered, and the cast expects that connection to be a
		// SearchConnection.
		return SingletonGenerator.getSingleton(singleton, (batch) -> {
			SearchConnection connection = (SearchConnection) ConnectionManager
					.getConnection(PersistenceType.SEARCH);
			if (null == connection) {
				throw new InternalException("CONNECTION_NOT_EXISTS",
						new Object[] { PersistenceType.SEARCH });
			}
			return new SearchTransaction(connection.get());
		});
	}

	@Override
	public SearchTransaction commit() {
		SearchTransaction transaction = current();
		if (null == transaction) {
			// With no open transaction, commit and rollback return null instead of throwing.
			return null;
		}
		transaction.commit();
		singleton.clear();
		return transaction;
	}

	@Override
	public SearchTransaction rollback() {
		SearchTransaction transaction = current();
		if (null == transaction) {
			return null;
		}
		transaction.rollback();
		singleton.clear();
		return transaction;
	}

	public void close() {
		if (null == current()) {
			return;
		}
		// Pending documents reach the index before the slot is cleared.
		commit();
		// Clears only this thread's transaction; other threads keep their own.
		singleton.clear();
	}

	@Override
	public SearchTransaction current() {
		return singleton.get();
	}
}
