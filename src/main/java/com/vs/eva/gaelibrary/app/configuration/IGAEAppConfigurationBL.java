/*
 * Configuration business-logic contract that extends IBaseAppConfigurationBL with loaders that
 * fill tables from external content. Each loader takes loosely typed config arguments, and the
 * generic ones let callers choose the result subtype. GAEAppConfigurationBL expects those
 * arguments to be a bucket and a file.
 */
package com.vs.eva.gaelibrary.app.configuration;

import com.eva.base.appconfiguration.AppConfiguration;
import com.eva.base.appconfiguration.IBaseAppConfigurationBL;
import com.eva.base.service.acl.ServiceAcl;
import com.eva.base.tasks.TaskHandler;
import com.vs.eva.gaelibrary.app.role.GAEApplicationRole;
import com.vs.eva.gaelibrary.user.menu.GAEApplicationMenu;

import java.util.List;

public interface IGAEAppConfigurationBL<T extends AppConfiguration> extends
		IBaseAppConfigurationBL<T> {

	List<T> loadToTable(Object... config);

	<M extends GAEApplicationMenu> List<M> loadMenuToTable(Object... config);

	<R extends GAEApplicationRole> List<R> loadRoleToTable(Object... config);
	
	<S extends ServiceAcl> List<S> loadServiceAclToTable(Object... config);
	
	<R extends TaskHandler> List<R> loadTaskHandlerToTable(Object... config);
}
