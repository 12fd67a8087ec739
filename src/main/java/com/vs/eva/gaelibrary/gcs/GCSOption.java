package com.vs.eva.gaelibrary.gcs;

import com.eva.base.storage.providers.Options;

/**
 * The Options parameters to save the file in a cloud storage
 */
public enum GCSOption implements Options {
	PROJECT_ID, FILE_NAME, BUCKET_NAME, CONTENT_TYPE, DESCRIPTION, STORAGE_KEY, 
	ACTUAL_FILE_NAME,GUID, REFERENCE_ID, CREDENTIAL, STORAGE_SERVICE;

	/**
	 * The metadata key is the constant's name, so renaming a constant changes the keys on newly
	 * stored objects.
	 */
	public String metaName() {
		return this.name();
	}
}
