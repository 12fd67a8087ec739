// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the files to attach to one field of one model, with their description.
package com.eva.base.attachment.model;

import java.util.List;

public class FileUploadInfo {
	private final String modelName;
	private final Object modelKey;
	private final String fieldName;
	private final String fileDesc;
	private final List<FileInfo> fileInfo;

	public FileUploadInfo(String modelName, Object modelKey, String fieldName, String fileDesc, List<FileInfo> fileInfo) {
		this.modelName = modelName;
		this.modelKey = modelKey;
		this.fieldName = fieldName;
		this.fileDesc = fileDesc;
		this.fileInfo = fileInfo;
	}

	public String getModelName() {
		return modelName;
	}

	public Object getModelKey() {
		return modelKey;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileDesc() {
		return fileDesc;
	}

	public List<FileInfo> getFileInfo() {
		return fileInfo;
	}
}
