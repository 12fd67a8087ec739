/*
 * Wraps one Firestore write batch as a transaction of the DB layer. FSTransactionManager builds
 * one per thread from the FSConnection client. save, update and delete queue writes keyed by
 * document reference, and their TableSettings arguments are not read. commit or rollback ends the
 * transaction by clearing the active flag, after which the manager's current() no longer returns
 * it.
 */
package com.vs.eva.gaelibrary.firestore.connection;

import com.eva.base.dal.TableSettings;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.transaction.ITransaction;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.WriteBatch;
import com.google.cloud.firestore.WriteResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * A Firestore transaction backed by a write batch. Creates, updates and
 * deletes are collected in the batch and only written when the transaction
 * is committed.
 */
public class FSTransaction implements ITransaction<WriteBatch, Map<DocumentReference, Object>> {

	/** The logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(FSTransaction.class);
	
	private Firestore firestore;
	
	private WriteBatch batch;
	
	/**
	 * False after commit or rollback; FSTransactionManager.current() treats an inactive
	 * transaction as no transaction.
	 */
	private boolean active = false;
	
	public FSTransaction(Firestore firestore) {
		super();
		this.firestore = firestore;
		this.batch = firestore.batch();
		LOGGER.info("Created FS transaction");
		this.active = true;
	}

	@Override
	public WriteBatch get() {
		return batch;
	}

	// Add the documents to the batch as creates
	@Override
	public Map<DocumentReference, Object> save(TableSettings<?> settings, Map<DocumentReference, Object> doc_map) {
		LOGGER.info("Adding the model to batch create");
		for (Map.Entry<DocumentReference, Object> doc_entry : doc_map.entrySet()) {
			// A Firestore create fails when the document already exists, and that failure only
			// surfaces when the batch is committed.
			batch.create(doc_entry.getKey(), doc_entry.getValue());
		}
		return doc_map;
	}

	// Add the documents to the batch as sets
	@Override
	public Map<DocumentReference, Object> update(TableSettings<?> settings, Map<DocumentReference, Object> doc_map) {
		LOGGER.info("Adding the model to batch update");
		for (Map.Entry<DocumentReference, Object> doc_entry : doc_map.entrySet()) {
			// set replaces the whole document, creating it if it is absent.
			batch.set(doc_entry.getKey(), doc_entry.getValue());
		}
		return doc_map;
	}

	// Add the documents to the batch as deletes
	@Override
	public Map<DocumentReference, Object> delete(TableSettings<?> settings, Map<DocumentReference, Object> doc_map) {
		LOGGER.info("Adding the model to batch delete");
		for (Map.Entry<DocumentReference, Object> doc_entry : doc_map.entrySet()) {
			// Only the keys are used; the mapped values are ignored.
			batch.delete(doc_entry.getKey());
		}
		return doc_map;
	}

	// Commit the batch after all the operations
	@Override
	public WriteBatch commit() {
		// Cleared before the write, so the transaction is inactive even when the commit throws.
		active = false;
		LOGGER.info("Committing the FS batch");
		try {
			// Blocks until the batch is written. An interrupted wait or a failed write is rethrown
			// as InternalException with code TRANSACTION_COMMIT_FAILED and the cause's message.
			List<WriteResult> list = batch.commit().get();
			LOGGER.info("Committed the FS batch {}", list);
			return batch;
		} catch (BaseEvaException e) {
			throw e;
		} catch (InterruptedException  e) {
			LOGGER.error("Error committing the FS batch", e);
			throw new InternalException("TRANSACTION_COMMIT_FAILED", e, e.getMessage());
		} catch (ExecutionException e) {
			LOGGER.error("Error committing the FS batch", e);
			throw new InternalException("TRANSACTION_COMMIT_FAILED", e, e.getMessage());
		}
	}

	@Override
	public WriteBatch rollback() {
		// Nothing is sent to Firestore; the queued writes are dropped only because this batch is
		// never committed.
		active = false;
		LOGGER.info("Rollback the FS batch");
		return batch;
	}

	public boolean isActive() {
		return active;
	}
}
