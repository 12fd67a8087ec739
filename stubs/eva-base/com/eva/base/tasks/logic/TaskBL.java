// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// stores a task, then hands it to the registered execution manager to be queued.
package com.eva.base.tasks.logic;

import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.TaskStatus;

public class TaskBL<T extends Task> extends BaseBusinessLogic<T> implements ITaskBL<T> {
	private static IExecutionManager executionManager;

	public TaskBL(Class<T> modelClass) {
		super(modelClass);
	}

	public static void register(IExecutionManager manager) {
		executionManager = manager;
	}

	@Override
	public T save(T task) {
		super.save(task);
		executionManager.submit(task);
		return task;
	}

	@Override
	public void updateTaskQueueStatus(T task, TaskStatus status) {
		task.setStatus(status.name());
		update(task);
	}
}
