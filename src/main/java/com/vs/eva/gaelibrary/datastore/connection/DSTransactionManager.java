package com.vs.eva.gaelibrary.datastore.connection;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.exception.InternalException;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.transaction.ITransactionManager;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Transaction;

/**
 * An implementation of {@link ITransactionManager} that manages transactions for the Datastore.
 * <p>
 * Provides methods to start, commit, roll back, and retrieve the current transaction.
 */
public class DSTransactionManager implements ITransactionManager<DSTransaction>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DSTransactionManager.class);
	
	/**
	 * Holds the current DSTransaction that every method here reads and clears.
	 */
	private static final SingletonGenerator.ThreadSingleton<DSTransaction> singleton = new SingletonGenerator.ThreadSingleton<DSTransaction>();
	
	/**
	 * Represents the Datastore connection.
	 */
	private DSConnection connection;

	@Override
	public DSTransaction startTransaction()
	{
		// Nesting is refused: an existing transaction raises ANOTHER_TRANSACTION_INPROGRESS
		// instead of being returned. Use getOrStartTransaction to join it.
		if(null != singleton.get())
		{
			throw new InternalException("ANOTHER_TRANSACTION_INPROGRESS");
		}
		return getOrStartTransaction();
	}

	@Override
	public DSTransaction getOrStartTransaction()
	{
		return SingletonGenerator.getSingleton(singleton, batch -> {
            // The connection field is replaced each time a new transaction is created.
            connection = (DSConnection) ConnectionManager.getConnection(PersistenceType.DB);
            DatastoreService datastoreService = connection.get();
            return new DSTransaction(datastoreService);
        });
	}

	@Override
	public DSTransaction commit()
	{
		DSTransaction dsTransaction = current();
		// With no current transaction this is a no-op and returns null. Rollback behaves the same
		// way.
		if(null == dsTransaction)
		{
			return dsTransaction;
		}
		// The holder is cleared even when commit throws, so a failed transaction is not held and
		// the next startTransaction on this thread begins a new one.
		try {
			dsTransaction.commit();
		} finally {
			singleton.clear();
		}
		LOGGER.debug("Committing the DS transaction");
		return dsTransaction;
	}

	@Override
	public DSTransaction rollback()
	{
		DSTransaction dsTransaction = current();
		if(null == dsTransaction)
		{
			return dsTransaction;
		}
		try {
			dsTransaction.rollback();
		} finally {
			singleton.clear();
		}
		LOGGER.debug("Rollback the DS transaction");
		return dsTransaction;
	}

	public void close() 
	{
		DSTransaction dsTransaction = current();
		if(null == dsTransaction)
		{
			return;
		}
		Transaction currentTransaction = dsTransaction.get();
		if(null == currentTransaction)
		{
			return;
		}
		LOGGER.debug("Close the DS transaction");
		// Close commits rather than rolls back, so any pending work in the held transaction is
		// written.
		this.commit();
	}
	

	@Override
	public DSTransaction current()
	{
		return singleton.get();
	}
}
