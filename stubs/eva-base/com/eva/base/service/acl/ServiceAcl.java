// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the roles allowed on one service URL (method and path).
package com.eva.base.service.acl;

import com.eva.base.annotations.Table;
import com.eva.base.model.BaseModel;

import java.util.List;

@Table
public class ServiceAcl extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String url;
	private List<String> allowedRoles;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getAllowedRoles() {
		return allowedRoles;
	}

	public void setAllowedRoles(List<String> allowedRoles) {
		this.allowedRoles = allowedRoles;
	}
}
