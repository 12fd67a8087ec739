// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a downloaded file: its bytes, name and type.
package com.eva.base.attachment.model;

import java.io.InputStream;

public class FileDownloadInfo {
	private final InputStream stream;
	private final String fileName;
	private final String fileType;

	public FileDownloadInfo(InputStream stream, String fileName, String fileType) {
		this.stream = stream;
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}
}
