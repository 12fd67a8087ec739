/*
 * Business logic for user privilege records of type T, built on BaseBusinessLogic with the model
 * class given to the constructor. It names SEARCH as the extra persistence type and leaves both
 * generated-validation hooks empty. Each current-user lookup throws InternalException with
 * CURRENT_USERS_NEED_IMPLEMENTATION, so a subclass must override those methods before callers can
 * use them.
 */
package com.vs.eva.gaelibrary.user;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.InternalException;
import com.eva.base.exception.ValidationError;
import com.eva.base.logic.BaseBusinessLogic;
import com.vs.eva.gaelibrary.authentication.GAEAppUserPrivilegeBase;

import java.util.List;

public class GAEAppUserPrivilegeBL<T extends GAEAppUserPrivilegeBase> extends BaseBusinessLogic<T> implements
		IAppUserPrivilegeBL<T> {

	public GAEAppUserPrivilegeBL(Class<T> type) {
		super(type);
	}

	public PersistenceType[] getOtherPersistenceTypes() {
		return new PersistenceType[] { PersistenceType.SEARCH };
	}

	@Override
	public T getCurrentUser() {
		throw new InternalException("CURRENT_USERS_NEED_IMPLEMENTATION");
	}

	@Override
	public T getCurrentUser(boolean isUserIdUpdate) {
		throw new InternalException("CURRENT_USERS_NEED_IMPLEMENTATION");
	}

	public List<String> onBeforeGeneratedValidation() {
		return null;
	}

	public void onAfterGeneratedValidation(List<ValidationError> validationErrors) {
	}

	@Override
	public T getCurrentUserWithMenu() {
		throw new InternalException("CURRENT_USERS_NEED_IMPLEMENTATION");
	}

}
