/*
 * Perimeter manager for user privilege records that answers false to every create, update, delete
 * and read check. It returns null for both the access query and the allowed select fields,
 * whatever persistence type is passed.
 */
package com.vs.eva.gaelibrary.user;

import com.eva.base.acl.AllowedFields;
import com.eva.base.acl.IPerimeterManager;
import com.eva.base.dal.providers.PersistenceType;
import com.vs.eva.gaelibrary.authentication.GAEAppUserPrivilegeBase;

public class UserPerimeterBase implements IPerimeterManager<GAEAppUserPrivilegeBase>{

	@Override
	public boolean canCreate(GAEAppUserPrivilegeBase model) {
		return false;
	}

	@Override
	public boolean canUpdate(GAEAppUserPrivilegeBase model) {
		return false;
	}

	@Override
	public boolean canDelete(GAEAppUserPrivilegeBase model) {
		return false;
	}

	@Override
	public boolean canRead(GAEAppUserPrivilegeBase model) {
		return false;
	}

	public String getAccessQuery(PersistenceType persistenceType) {
		return null;
	}

	public AllowedFields getSelectFields(PersistenceType persistenceType) {
		return null;
	}

}
