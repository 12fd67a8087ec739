// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// stores task progress.
package com.eva.base.tasks.logic;

import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.tasks.model.TaskProgress;

public class TaskProgressBL<T extends TaskProgress> extends BaseBusinessLogic<T> implements ITaskProgressBL<T> {

	public TaskProgressBL(Class<T> modelClass) {
		super(modelClass);
	}
}
