package com.vs.eva.gaelibrary.datastore.connection;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.Connection;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.transaction.ITransactionManager;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;

/**
 * A {@link Connection} based on the Google AppEngine Datastore.
 * <p>
 * This connection provides access to the Datastore service, transaction
 * management, and related utilities.
 */
public class DSConnection implements Connection<DatastoreService>
{
	private static final String KEY = "DatastoreService";

	@Override
	public DatastoreService get()
	{
		// The instance is looked up through SingletonGenerator under KEY; the lambda ignores its
		// argument and asks DatastoreServiceFactory for the service.
		return SingletonGenerator.getSingleton(holder, KEY, (clazz) -> DatastoreServiceFactory.getDatastoreService());
	}

	public ITransactionManager<?> txnManager()
	{
		// The transaction manager comes from the shared TransactionManager registered for
		// PersistenceType.DB, not from this connection.
		return TransactionManager.getInstance().getTxnManager(PersistenceType.DB);
	}
}
