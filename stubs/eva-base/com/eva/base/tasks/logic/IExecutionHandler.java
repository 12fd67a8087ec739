// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// runs a delivered task by its id; its executor is the one named by the TaskHandler of the task's
// type in the "TaskHandler" cache.
package com.eva.base.tasks.logic;

import com.eva.base.cache.CacheManager;
import com.eva.base.exception.TaskException;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.TaskHandler;

public interface IExecutionHandler {

	Task execute(String taskId);

	Task executeAsync(String taskId);

	@SuppressWarnings("unchecked")
	default Class<ITaskExecutor> getExecutorClass(Task task) {
		ITaskHandlerCache<TaskHandler> handlers = (ITaskHandlerCache<TaskHandler>) CacheManager.getInstance()
				.getCache("TaskHandler");
		TaskHandler handler = handlers.get(task.getType());
		if (handler == null) {
			throw new TaskException("TASK_HANDLER_NOT_FOUND", task.getType());
		}
		try {
			return (Class<ITaskExecutor>) Class.forName(handler.getExecutor());
		} catch (ClassNotFoundException e) {
			throw new TaskException("TASK_EXECUTOR_NOT_FOUND", e, handler.getExecutor());
		}
	}
}
