// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// queues stored tasks for execution.
package com.eva.base.tasks.logic;

import com.eva.base.tasks.Task;

public interface IExecutionManager {

	void submit(Task task);
}
