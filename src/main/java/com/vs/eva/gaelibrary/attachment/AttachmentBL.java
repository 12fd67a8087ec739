/*
 * Stores uploaded files in cloud storage and records each one as an EvaAttachment through the
 * inherited save, then streams files back by attachment id. upload sends every file of a
 * FileUploadInfo to the FILES storage provider under a fresh path from getStorageFileName. It then
 * saves a record holding that path as location and the configured bucket as storage. download
 * reads those two fields back from the record to open a stream, and getAllByModelKey lists the
 * records attached to one model key.
 */
package com.vs.eva.gaelibrary.attachment;

import com.eva.base.appconfiguration.IAppConfigurationCache;
import com.eva.base.attachment.logic.EvaAttachment;
import com.eva.base.attachment.logic.IAttachmentBL;
import com.eva.base.attachment.model.FileDownloadInfo;
import com.eva.base.attachment.model.FileInfo;
import com.eva.base.attachment.model.FileUploadInfo;
import com.eva.base.cache.CacheManager;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.ValidationError;
import com.eva.base.factory.StorageFactory;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.EvaAttachmentResponse;
import com.eva.base.storage.providers.IStorage;
import com.eva.base.storage.providers.Options;
import com.eva.base.storage.providers.StorageOptions;
import com.google.appengine.api.utils.SystemProperty;
import com.vs.eva.gaelibrary.gcs.CloudStorage;
import com.vs.eva.gaelibrary.gcs.CloudStorageOptions;
import com.vs.eva.gaelibrary.gcs.GCSOption;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.ws.rs.core.MediaType;

/**
 * BaseBusinessLogic class implementation for the Model {@link EvaAttachment}.
 */
@SuppressWarnings("serial")
public class AttachmentBL extends BaseBusinessLogic<EvaAttachment> implements IAttachmentBL {

	public AttachmentBL() {
		super(EvaAttachment.class);
	}

	@Override
	public List<EvaAttachmentResponse> upload(FileUploadInfo fileUploadInfo) {
		// The bucket name is read from this cache twice per file, once for the upload options and
		// once for the saved record.
		IAppConfigurationCache appConfigCache = (IAppConfigurationCache) CacheManager.getInstance()
				.getCache("AppConfiguration");

		List<EvaAttachmentResponse> attachmentResponse = new ArrayList<>();

		// Upload files in the storage.
		for (FileInfo fileInfo : fileUploadInfo.getFileInfo()) {
			String fileName = fileInfo.getFileName();
			// Each file gets its own path, which is both the GUID sent to storage and the record's
			// location, which download later uses as the file name.
			String storageFileName = getStorageFileName(fileUploadInfo.getModelName(), fileUploadInfo.getModelKey(),
					fileUploadInfo.getFieldName());

			// Upload files to gcs.
			IStorage storage = StorageFactory.getProvider(PersistenceType.FILES);
			Map<Options, Object> options = new HashMap<>();
			options.put(GCSOption.FILE_NAME, fileName);
			options.put(GCSOption.CONTENT_TYPE, MediaType.WILDCARD_TYPE.toString());
			options.put(GCSOption.REFERENCE_ID, fileUploadInfo.getModelKey());
			options.put(GCSOption.DESCRIPTION, fileUploadInfo.getFileDesc());
			options.put(GCSOption.BUCKET_NAME, appConfigCache.getAsString("attachment_bucket_name"));
			options.put(GCSOption.PROJECT_ID, SystemProperty.applicationId.get());
			options.put(GCSOption.GUID, storageFileName);

			StorageOptions storageOptions = new CloudStorageOptions(options);

			// Upload runs before the record is built, so an exception here stops the loop with no
			// record for this file, while earlier files in the list stay uploaded and saved.
			storage.upload(fileInfo.getInputStream(), storageOptions);

			EvaAttachment attachmentObj = new EvaAttachment();

			attachmentObj.setModelName(fileUploadInfo.getModelName());
			attachmentObj.setModelKey(fileUploadInfo.getModelKey());
			attachmentObj.setFieldName(fileUploadInfo.getFieldName());
			attachmentObj.setFileDescription(fileUploadInfo.getFileDesc());
			attachmentObj.setFileName(fileName);
			// Keeps the text after the last dot, so "report.final.pdf" gives "pdf"; with no dot
			// lastIndexOf returns -1, so the whole name, e.g. "README", becomes the type.
			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
			attachmentObj.setFileType(fileType);
			attachmentObj.setStorage(appConfigCache.getAsString("attachment_bucket_name"));
			attachmentObj.setLocation(storageFileName);

			save(attachmentObj);

			// The sid is read after save, so the response carries whatever id save left on the
			// object.
			EvaAttachmentResponse response = new EvaAttachmentResponse(attachmentObj.getSid(), attachmentObj.getFileName());
			attachmentResponse.add(response);
		}

		return attachmentResponse;
	}

	/**
	 * Generate storage file name.
	 * 
	 * @param modelName:	 the Name of the Model Class.
	 * @param modelId:		 the ID of Model Class.
	 * @param fieldName:	 in which Field we put the attachment.
	 * @return String storageFileName.
	 */
	public String getStorageFileName(String modelName, Object modelId, String fieldName) {
		// Joins the parts with "/", e.g. ("Order", 42, "invoice") gives "Order/42/invoice/"
		// followed by a random UUID. modelId must be non-null since toString is called on it,
		// while a null modelName or fieldName is added by StringJoiner as the text "null".
		StringJoiner storageFileName = new StringJoiner("/");
		// model class name
		storageFileName.add(modelName);
		// Model id
		storageFileName.add(modelId.toString());

		storageFileName.add(fieldName);
		// guid is to maintain a unique file, so that modification does not
		// overwrite the earlier file.
		storageFileName.add(UUID.randomUUID().toString());

		return storageFileName.toString();
	}

	@Override
	public FileDownloadInfo download(Object attachmentId) {
		// The result is used without a null check, so the id must refer to an existing record.
		EvaAttachment evaAttachment = getById(attachmentId);

		Map<Options, Object> options = new HashMap<>();
		// The stored location is the GUID path given at upload, here sent as the file name, with
		// the record's storage field as the bucket.
		options.put(GCSOption.FILE_NAME, evaAttachment.getLocation());
		options.put(GCSOption.BUCKET_NAME, evaAttachment.getStorage());

		CloudStorageOptions storageOptions = new CloudStorageOptions(options);
		// The stream is opened through a new CloudStorage directly, not through StorageFactory as
		// upload does, and closing it is left to whoever consumes the returned FileDownloadInfo.
		CloudStorage storage = new CloudStorage();
		InputStream stream = storage.stream(storageOptions);

		return new FileDownloadInfo(stream, evaAttachment.getFileName(),
				evaAttachment.getFileType());
	}

	@Override
	public List<String> onBeforeGeneratedValidation() {
		return null;
	}

	/**
	 * Generated validation errors pass through with no further handling.
	 */
	@Override
	public void onAfterGeneratedValidation(List<ValidationError> validationErrors) {
	}

	@Override
	public PersistenceType[] getOtherPersistenceTypes() {
		return null;
	}

	@Override
	public List<EvaAttachment> getAllByModelKey(Object modelKey) {
		// Filters on modelKey alone, so attachments of every model name and field that share this
		// key value come back together.
		List<Filter> filters = new ArrayList<Filter>(1);
		filters.add(new SimpleFilter("modelKey", modelKey));

		return getAll(filters);
	}

}
