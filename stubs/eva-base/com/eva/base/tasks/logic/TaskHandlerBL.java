// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// stores task handlers.
package com.eva.base.tasks.logic;

import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.tasks.TaskHandler;

public class TaskHandlerBL<T extends TaskHandler> extends BaseBusinessLogic<T> implements ITaskHandlerBL<T> {

	public TaskHandlerBL(Class<T> modelClass) {
		super(modelClass);
	}
}
