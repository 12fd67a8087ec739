// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the base of task executors: submit runs execute, inside a framework transaction when the executor
// is transactional.
package com.eva.base.tasks.execution;

import com.eva.base.tasks.Task;
import com.eva.base.tasks.logic.ITaskExecutor;
import com.eva.base.tasks.model.TaskProgress;
import com.eva.base.transaction.TransactionManager;

public abstract class EvaTaskExecutor implements ITaskExecutor {
	private final boolean transactional;

	protected EvaTaskExecutor(boolean transactional) {
		this.transactional = transactional;
	}

	public abstract boolean execute(Task task, TaskProgress progress);

	@Override
	public boolean submit(Task task, TaskProgress progress) {
		if (!transactional) {
			return execute(task, progress);
		}
		return TransactionManager.getInstance().execute(() -> execute(task, progress));
	}
}
