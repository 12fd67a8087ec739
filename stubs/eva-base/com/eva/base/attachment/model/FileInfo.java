// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one file to upload: its name and its bytes.
package com.eva.base.attachment.model;

import java.io.InputStream;

public class FileInfo {
	private final String fileName;
	private final InputStream inputStream;

	public FileInfo(String fileName, InputStream inputStream) {
		this.fileName = fileName;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
