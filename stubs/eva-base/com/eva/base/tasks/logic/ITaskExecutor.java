// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// runs one task; true when the task is done.
package com.eva.base.tasks.logic;

import com.eva.base.tasks.Task;
import com.eva.base.tasks.model.TaskProgress;

public interface ITaskExecutor {

	boolean submit(Task task, TaskProgress progress);
}
