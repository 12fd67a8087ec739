// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the roles allowed on each resource path of a service, per HTTP method.
package com.eva.base.model;

import java.util.List;
import java.util.Map;

public class ServiceAccessMapping {
	private Map<String, List<String>> get;
	private Map<String, List<String>> post;
	private Map<String, List<String>> put;
	private Map<String, List<String>> delete;

	public Map<String, List<String>> getGet() {
		return get;
	}

	public void setGet(Map<String, List<String>> get) {
		this.get = get;
	}

	public Map<String, List<String>> getPost() {
		return post;
	}

	public void setPost(Map<String, List<String>> post) {
		this.post = post;
	}

	public Map<String, List<String>> getPut() {
		return put;
	}

	public void setPut(Map<String, List<String>> put) {
		this.put = put;
	}

	public Map<String, List<String>> getDelete() {
		return delete;
	}

	public void setDelete(Map<String, List<String>> delete) {
		this.delete = delete;
	}
}
