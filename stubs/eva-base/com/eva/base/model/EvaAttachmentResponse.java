// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// what an upload answers for one file: the stored attachment's sid and the file's name.
package com.eva.base.model;

public class EvaAttachmentResponse {
	private final Object sid;
	private final String fileName;

	public EvaAttachmentResponse(Object sid, String fileName) {
		this.sid = sid;
		this.fileName = fileName;
	}

	public Object getSid() {
		return sid;
	}

	public String getFileName() {
		return fileName;
	}
}
