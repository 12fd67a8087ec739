/*
 * Supplies a Cloud Storage client as the FILES persistence connection. get() builds the client
 * once per connection object through getStorageInstance and initializeStorageService. It uses a
 * credential set earlier with useCredential, or else the inherited one. This connection has no
 * transaction manager.
 */
package com.vs.eva.gaelibrary.gcs;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.transaction.ITransactionManager;
import com.google.auth.Credentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.vs.eva.gaelibrary.base.AppEngineProperty;
import com.vs.eva.gaelibrary.base.BaseGAEConnection;

import java.io.IOException;
import java.net.URISyntaxException;

public class GCSConnection extends BaseGAEConnection<Storage> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GCSConnection.class);

	private static final String STORAGE_SUFFIX = "_Storage";

	/**
	 * Storage writes here are not transactional, so any request for a manager fails with
	 * TRANSACTION_NOT_AVAILABLE.
	 */
	public ITransactionManager<?> txnManager() {
		throw new InternalException("TRANSACTION_NOT_AVAILABLE");
	}
	
	/**
	 * The Credential Object for Cloud Storage
	 */
	private Credentials credential;

	/**
	 * Held per instance, unlike FSConnection's project-keyed holder, so two GCSConnection objects
	 * build separate clients.
	 */
	private SingletonGenerator.Singleton<Storage> singleton = new SingletonGenerator.Singleton<Storage>();

	/**
	 * Instantiates a new GCS connection.
	 */
	public GCSConnection() {
		this(AppEngineProperty.PROJECT_ID);
	}

	public GCSConnection(String projectId) {
		super(projectId, PersistenceType.FILES);
	}

	@Override
	public Storage get() {
		return SingletonGenerator.getSingleton(singleton, clazz -> getStorageInstance());
	}

	/**
	 * Inject credential explicitly into storage connection
	 * 
	 * @param credential the credential to use for the storage service
	 */
	public void useCredential(Credentials credential) {
		// The credential can only be changed before this connection's storage client exists.
		// After that, the call throws.
		if (null != singleton.get()) {
			throw new InternalException("CLOUD_STORAGE_INITIALIZATION_FAILED");
		}
		this.credential = credential;
	}

	private Storage initializeStorageService() throws URISyntaxException, IOException {
		StorageOptions.Builder newBuilder = StorageOptions.newBuilder();
		newBuilder.setProjectId(getProjectId());		
		// The inherited credential is fetched only when useCredential supplied none, and is then
		// kept in the field.
		if(null == credential) {
			credential = getCredential();
		}
		newBuilder.setCredentials(credential);
		return newBuilder.build().getService();
	}

	private Storage getStorageInstance() {
		try {
			// Framework exceptions pass through. URI, IO or other failures are logged and wrapped
			// with CLOUD_STORAGE_INITIALIZATION_FAILED, the same code useCredential throws once
			// the client exists.
			return initializeStorageService();
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error occured - ", e);
			throw new InternalException("CLOUD_STORAGE_INITIALIZATION_FAILED", e);
		}
	}
}
