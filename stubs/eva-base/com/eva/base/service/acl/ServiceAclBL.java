// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// stores service ACLs.
package com.eva.base.service.acl;

import com.eva.base.logic.BaseBusinessLogic;

public class ServiceAclBL extends BaseBusinessLogic<ServiceAcl> implements IServiceAclBL {

	public ServiceAclBL() {
		super(ServiceAcl.class);
	}
}
