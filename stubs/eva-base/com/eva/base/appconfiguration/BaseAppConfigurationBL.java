// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// stores configuration entries.
package com.eva.base.appconfiguration;

import com.eva.base.logic.BaseBusinessLogic;

public class BaseAppConfigurationBL<T extends AppConfiguration> extends BaseBusinessLogic<T>
		implements IBaseAppConfigurationBL<T> {

	public BaseAppConfigurationBL(Class<T> modelClass) {
		super(modelClass);
	}
}
