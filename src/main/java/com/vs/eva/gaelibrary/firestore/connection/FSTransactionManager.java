package com.vs.eva.gaelibrary.firestore.connection;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.exception.InternalException;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.transaction.ITransactionManager;

/**
 * Transaction Manager for FS transactions.
 */
public class FSTransactionManager implements ITransactionManager<FSTransaction> {

	/** The Logger **/
	private static final Logger LOGGER = LoggerFactory.getLogger(FSTransactionManager.class);
	
	/** The current txn. */
	private final SingletonGenerator.ThreadSingleton<FSTransaction> singleton = new SingletonGenerator.ThreadSingleton<FSTransaction>();
		
	/**
	 * Gets the or start txn.
	 *
	 * @return the or start txn
	 */
	@Override
	public FSTransaction getOrStartTransaction() {
		// Reuses the transaction in singleton, or builds one from the registered DB connection.
		// That connection must be an FSConnection, or the cast throws.
		return SingletonGenerator.getSingleton(singleton, clazz -> {
			LOGGER.info("Starting FS Transaction");
			FSConnection connection = (FSConnection) ConnectionManager.getConnection(PersistenceType.DB);
			if (null == connection) {
				LOGGER.error("FS Connection is not available in the connection manager, make sure it is registered");
				throw new InternalException("CONNECTION_NOT_EXISTS", PersistenceType.DB);
			}
			return new FSTransaction(connection.get());
		});
	}

	/**
	 * Commits the transaction.
	 *
	 * @return the FS transaction
	 */
	@Override
	public FSTransaction commit() {
		FSTransaction fsTransaction = current();
		// Null when there is no active transaction, so there is nothing to commit.
		if(null == fsTransaction) return null;
		
		// Cleared even when the commit throws: the committed batch cannot take more writes, and
		// current() no longer shows it for a rollback to clear.
		try {
			fsTransaction.commit();
		} finally {
			singleton.clear();
		}
		
		return fsTransaction;
	}

	/**
	 * Rollback the transaction.
	 *
	 * @return the FS transaction
	 */
	@Override
	public FSTransaction rollback() {
		FSTransaction fsTransaction = current();
		if(null == fsTransaction) return null;
		
		// Dropping the transaction is the whole rollback, because its batch is never committed.
		singleton.clear();
		
		return fsTransaction;
	}
	
	/**
	 * Close the current transaction if any.
	 */
	public void close() {
		if(null == current()) return;
		
		commit();
	}

	@Override
	public FSTransaction current() {
		FSTransaction transaction = singleton.get();
		// An inactive transaction counts as absent.
		if (transaction == null || !transaction.isActive()) {
			return null;
		}
		return transaction;
	}
}
