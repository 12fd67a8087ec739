package com.vs.eva.gaelibrary.gcs;

import com.eva.base.storage.providers.Options;
import com.eva.base.storage.providers.StorageOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Class CloudStorageOptions.
 */
public class CloudStorageOptions implements StorageOptions {

	/** The id */
	private String id;
	
	/** The meta info **/
	private Map<Options, Object> meta = new HashMap<>();
	
	/**
	 * Instantiates a new cloud storage options.
	 */
	public CloudStorageOptions() {
		super();
		// Without an explicit id, each instance gets a random UUID.
		id = UUID.randomUUID().toString();
	}

	/**
	 * Instantiates a new cloud storage options.
	 *
	 * @param id the id
	 */
	public CloudStorageOptions(String id) {
		super();
		this.id = id;
	}

	/**
	 * Instantiates a new cloud storage options.
	 *
	 * @param id the id
	 * @param meta the meta
	 */
	public CloudStorageOptions(String id, Map<Options, Object> meta) {
		this(id);
		// Entries are copied, so later changes to the caller's map are not seen. A null map
		// throws.
		this.meta.putAll(meta);
	}

	/**
	 * Instantiates a new cloud storage options.
	 *
	 * @param meta the meta
	 */
	public CloudStorageOptions(Map<Options, Object> meta) {
		this();
		this.meta.putAll(meta);
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the meta info.
	 *
	 * @return the meta info
	 */
	@Override
	public Map<Options, Object> getMetaInfo() {
		// Returns the live map, so changes made by callers alter these options.
		return meta;
	}

	/**
	 * Adds the meta info.
	 *
	 * @param meta the meta
	 */
	public void addMetaInfo(Map<Options, Object> meta) {
		// Keys that already exist are overwritten.
		this.meta.putAll(meta);
	}
	
}
