/*
 * Supplies a Firestore client for a Google Cloud project as the DB persistence connection. get()
 * asks SingletonGenerator for the client stored under a project-specific key, and builds it when
 * needed through getFireStoreInstance and initializeFireStore. Those two combine the inherited
 * credential and project id into FirestoreOptions.
 */
package com.vs.eva.gaelibrary.firestore.connection;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.transaction.ITransactionManager;
import com.eva.base.transaction.TransactionManager;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.FirestoreOptions;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.base.BaseGAEConnection;

import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FSConnection extends BaseGAEConnection<Firestore> {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(FSConnection.class);

	/**
	 * Returns the manager that TransactionManager has registered for DB, not one owned by this
	 * connection.
	 */
	public ITransactionManager<?> txnManager() {
		return TransactionManager.getInstance().getTxnManager(PersistenceType.DB);
	}
	
	public FSConnection() {
		super(AppEngineProperty.PROJECT_ID, PersistenceType.DB);
	}
	
	public FSConnection(String projectId) {
		super(projectId, PersistenceType.DB);
	}

	@Override
	public Firestore get() {
		// The key joins the project id and a suffix, so project "demo" maps to "demo_Firestore" in
		// the inherited holder.
		return SingletonGenerator.getSingleton(holder, getProjectId() + "_Firestore", clazz -> getFireStoreInstance());
	}

	private Firestore initializeFireStore() throws URISyntaxException, IOException {
		// Framework exceptions pass through unchanged. Any other failure is logged and wrapped
		// with the code FIRESTORE_INITIALIZATION_FAILED.
		try {
			FirestoreOptions options = FirestoreOptions.newBuilder().setCredentials(getCredential())
					.setProjectId(getProjectId()).build();
			return options.getService();
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error occured - ", e);
			throw new InternalException("FIRESTORE_INITIALIZATION_FAILED", e);
		}
	}

	private Firestore getFireStoreInstance() {
		try {
			return initializeFireStore();
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error occured - ", e);
			throw new InternalException("FIRESTORE_INITIALIZATION_FAILED", e);
		}
	}
}
