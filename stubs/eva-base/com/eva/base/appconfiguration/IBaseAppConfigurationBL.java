// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the business logic of configuration entries.
package com.eva.base.appconfiguration;

import com.eva.base.logic.ICRUDOperation;

public interface IBaseAppConfigurationBL<T extends AppConfiguration> extends ICRUDOperation<T> {
}
