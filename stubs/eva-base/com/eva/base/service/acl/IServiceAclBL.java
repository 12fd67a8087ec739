// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the business logic of service ACLs.
package com.eva.base.service.acl;

import com.eva.base.logic.ICRUDOperation;

public interface IServiceAclBL extends ICRUDOperation<ServiceAcl> {
}
