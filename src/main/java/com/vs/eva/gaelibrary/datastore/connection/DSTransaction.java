package com.vs.eva.gaelibrary.datastore.connection;

import com.eva.base.dal.TableSettings;
import com.eva.base.transaction.ITransaction;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Transaction;
import com.google.appengine.api.datastore.TransactionOptions;

import java.util.LinkedHashMap;

/**
 * An implementation of the {@link ITransaction} interface for the
 * Datastore.
 */
public class DSTransaction implements ITransaction<Transaction, Entity>
{
	/**
	 * Represents the transaction
	 */
	private Transaction transaction;
	
	/**
	 * Represents the Datastore service.
	 */
	private DatastoreService datastoreService;
	
	/**
	 * Represents all entities used in this transaction
	 */
	private LinkedHashMap<Object, Entity> entities = new LinkedHashMap<Object, Entity>();
	
	/**
	 * To indicate if the transaction is active or not.
	 */
	private boolean active = false;
	
	/**
	 * Create an instance of the DSTransaction
	 * 
	 * @param datastoreService
	 * 			represents the dastastore service
	 */
	public DSTransaction(DatastoreService datastoreService)
	{
		this.datastoreService = datastoreService;
		// Cross-group (XG) is enabled so one transaction can write entities from several entity
		// groups. The transaction begins here, so every instance is live from construction.
		transaction = datastoreService.beginTransaction(TransactionOptions.Builder.withXG(true));
		active = true;
	}

	@Override
	public Transaction get()
	{
		return transaction;
	}

	@Override
	public Entity save(TableSettings<?> tableSettings, Entity dataObject)
	{
		// The tracking key is the kind followed by the numeric id, e.g. kind "Order" with id 42
		// gives "Order42". Keys that carry a name instead of an id report id 0, so all named
		// entities of one kind share a single entry. A repeated key replaces the entity but keeps
		// its first insertion position.
		entities.put(dataObject.getKind() + "" + dataObject.getKey().getId(), dataObject);
		datastoreService.put(dataObject);
		return dataObject;
	}

	@Override
	public Entity update(TableSettings<?> tableSettings, Entity dataObject)
	{
		entities.put(dataObject.getKind() + "" + dataObject.getKey().getId(), dataObject);
		datastoreService.put(dataObject);
		return dataObject;
	}

	@Override
	public Entity delete(TableSettings<?> tableSettings, Entity dataObject)
	{
		// Deleted entities go into the same map as written ones, so the map alone does not tell
		// deletes from writes.
		entities.put(dataObject.getKind() + "" + dataObject.getKey().getId(), dataObject);
		datastoreService.delete(dataObject.getKey());
		return dataObject;
	}

	@Override
	public Transaction commit()
	{
		// The flag is cleared before committing, so isActive reports false even if commit throws.
		active = false;
		transaction.commit();
		return transaction;
	}

	@Override
	public Transaction rollback()
	{
		active = false;
		transaction.rollback();
		return transaction;
	}
	
	/**
	 * Return true if the transaction is active otherwise return false
	 * @return true if the transaction is active otherwise return false
	 */
	public boolean isActive()
	{
		// This is true only while the local flag is set and Datastore still reports the
		// transaction as active.
		return active && transaction.isActive();
	}
}
