// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a stored file attached to a field of a model: its names, type and where the bytes are kept.
package com.eva.base.attachment.logic;

import com.eva.base.annotations.Table;
import com.eva.base.model.BaseModel;

@Table
public class EvaAttachment extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String modelName;
	private Object modelKey;
	private String fieldName;
	private String fileDescription;
	private String fileName;
	private String fileType;
	private String storage;
	private String location;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Object getModelKey() {
		return modelKey;
	}

	public void setModelKey(Object modelKey) {
		this.modelKey = modelKey;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/** The bucket. */
	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	/** The object name in the bucket. */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
