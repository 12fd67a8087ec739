/*
 * Stores and reads objects in Google Cloud Storage, taking every parameter from the options' meta
 * map keyed by GCSOption. upload streams an input into a new object, names it by the GUID option
 * or a random UUID, and returns that name. stream opens a read channel on the object named by
 * BUCKET_NAME and FILE_NAME, and download copies that stream into memory. An object written with a
 * STORAGE_KEY must be read with the same STORAGE_KEY.
 */
package com.vs.eva.gaelibrary.gcs;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.Connection;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.storage.providers.IStorage;
import com.eva.base.storage.providers.Options;
import com.eva.base.storage.providers.StorageOptions;
import com.eva.base.util.IOUtils;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Acl;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.vs.eva.gaelibrary.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents Google cloud storage API capabilities.
 * It has implementation to upload, get and download stream in/from cloud
 * storage using GCS storage API.
 */
public class CloudStorage implements IStorage {

	/** The Logger **/
	private static final Logger LOGGER = LoggerFactory.getLogger(CloudStorage.class);
	
	/** The Constant BUFFER_SIZE. */
	private static final int BUFFER_SIZE = 2048;
	
	@Override
	public Object upload(InputStream inputStream, StorageOptions options) {
		String generatedGuid = UUID.randomUUID().toString();

		Map<Options, Object> metaInfo= options.getMetaInfo();
		String fileName = (String) metaInfo.get(GCSOption.FILE_NAME);
		String guid = (String) metaInfo.get(GCSOption.GUID);
		String contentType = (String) metaInfo.get(GCSOption.CONTENT_TYPE);
		Object objectId = metaInfo.get(GCSOption.REFERENCE_ID);
		String fileDescription = (String) metaInfo.get(GCSOption.DESCRIPTION);
		String bucketName = (String) metaInfo.get(GCSOption.BUCKET_NAME);
		String projectId = (String) metaInfo.get(GCSOption.PROJECT_ID);

		Storage storage = (Storage) ConnectionManager.getConnection(PersistenceType.FILES).get();
		
		// With no GUID option the object is named by the generated UUID, and the same choice is
		// returned at the end.
		BlobId blobId = BlobId.of(bucketName, StringUtils.defaultString(guid, generatedGuid));

		// Define the access rights of the object
		Acl.Project project = new Acl.Project(Acl.Project.ProjectRole.OWNERS, storage.getOptions().getProjectId());
		// Grants the OWNER role on the object to the owners of the project the storage client
		// belongs to.
		List<Acl> acl = Arrays.asList(Acl.of(project, Acl.Role.OWNER));
		
		Map<String, String> metadata = constructMetaData(guid, fileName, objectId, fileDescription);

		BlobInfo blobInfo = BlobInfo.newBuilder(blobId).setAcl(acl).setContentType(contentType).setMetadata(metadata).build();

		WriteChannel writeChannel;
		try {

			String storage_key = (String) metaInfo.get(GCSOption.STORAGE_KEY);
			// STORAGE_KEY names a configuration entry whose value is the encryption key, as in
			// stream, so the object is read back with the same options.
			if (StringUtils.isBlank(storage_key)) {
				writeChannel = storage.writer(blobInfo);
			} else {
				Storage.BlobWriteOption blobOptions = Storage.BlobWriteOption.encryptionKey((String) Configuration.getConfigurationLoader().get(storage_key));
				writeChannel = storage.writer(blobInfo, blobOptions);
			}

			// Each read fills up to 2048 bytes, and only the count actually read is written. A
			// 5000-byte stream read in full chunks is sent as 2048, 2048 and 904 bytes.
			byte[] bytes = new byte[BUFFER_SIZE];
			int read = -1;
			while ((read = inputStream.read(bytes)) != -1) {
				writeChannel.write(ByteBuffer.wrap(bytes, 0, read));
				// A fresh array per chunk means a buffer already passed to write is never refilled
				// by the next read.
				bytes = new byte[BUFFER_SIZE];
			}

			// Closing the channel finishes the upload; the writes in the loop alone do not
			// complete the object.
			writeChannel.close();
		} catch (IOException e) {
			LOGGER.error("Exception in uploadFileInGCS", e);
			throw new InternalError(e);
		}
		// Pass this value as FILE_NAME to stream or download to read the object back.
		return StringUtils.defaultString(guid, generatedGuid);
	}

	/**
	 * Construct meta data.
	 *
	 * @param guid the guid
	 * @param fileName the file name
	 * @param objectId the object id
	 * @param fileDescription the file description
	 * @return the map
	 */
	public Map<String, String> constructMetaData( String guid, String fileName, Object objectId,
			String fileDescription) {
		Map<String, String> metadata = new HashMap<>();
		// Keys are the enum constant names. For example, "ACTUAL_FILE_NAME" holds the caller's
		// FILE_NAME. REFERENCE_ID must be present, because its toString() is called.
		metadata.put(GCSOption.ACTUAL_FILE_NAME.metaName(), fileName);
		metadata.put(GCSOption.REFERENCE_ID.metaName(), objectId.toString());
		metadata.put(GCSOption.GUID.metaName(), guid);
		metadata.put(GCSOption.DESCRIPTION.metaName(), fileDescription);
		return metadata;
	}

	public InputStream stream(StorageOptions filter) {
		
		Map<Options, Object> metaInfo= filter.getMetaInfo();

		String bucketName = (String) metaInfo.get(GCSOption.BUCKET_NAME);
		String fileName = (String) metaInfo.get(GCSOption.FILE_NAME);
		String storage_key = (String) metaInfo.get(GCSOption.STORAGE_KEY);

		// A connection placed under STORAGE_SERVICE takes precedence over the registered FILES
		// connection, unlike upload, which always uses the registered one.
		Connection connection = (Connection) metaInfo.get(GCSOption.STORAGE_SERVICE);
		if(null == connection) {
			connection = ConnectionManager.getConnection(PersistenceType.FILES);
		}
		Storage storage = (Storage) connection.get();

		BlobId blob = BlobId.of(bucketName, fileName);

		ReadChannel reader;
		if (StringUtils.isBlank(storage_key)) {
			reader = storage.reader(blob);
		} else {
			// STORAGE_KEY names a configuration entry whose value is the decryption key, as in
			// upload.
			String key = (String) Configuration.getConfigurationLoader().get(storage_key);
			Storage.BlobSourceOption options = Storage.BlobSourceOption.decryptionKey(key);
			reader = storage.reader(blob, options);
		}
		// Bytes are fetched from the read channel as the returned stream is read, and closing that
		// stream closes the channel.
		return Channels.newInputStream(reader);
	}

	public OutputStream download(StorageOptions filter) {
		InputStream inputStream = null;
		try {
			inputStream = stream(filter);

			// The whole object is buffered in memory, and the input stream is closed in finally
			// even if the copy fails.
			OutputStream output = new ByteArrayOutputStream();
			IOUtils.copy(inputStream, output);

			return output;
		} finally {
			IOUtils.close(inputStream);
		}
	}

}
