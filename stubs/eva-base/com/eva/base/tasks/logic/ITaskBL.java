// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the business logic of tasks.
package com.eva.base.tasks.logic;

import com.eva.base.logic.ICRUDOperation;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.TaskStatus;

public interface ITaskBL<T extends Task> extends ICRUDOperation<T> {

	void updateTaskQueueStatus(T task, TaskStatus status);
}
