/*
 * Runs one stored task by id. Under a lock keyed by the task id in the Synchronize cache, it loads
 * the task and its progress record, creates the task's executor and calls submit. Whatever
 * happens, the task and progress are written back in the finally block and the lock is released.
 * Only a true result from the executor marks the task COMPLETED.
 */
package com.vs.eva.gaelibrary.task;

import com.eva.base.cache.CacheManager;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.TaskException;
import com.eva.base.factory.InstanceFactory;
import com.eva.base.factory.TaskInstanceFactory;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.TaskStatus;
import com.eva.base.tasks.logic.IExecutionHandler;
import com.eva.base.tasks.logic.ITaskBL;
import com.eva.base.tasks.logic.ITaskExecutor;
import com.eva.base.tasks.logic.ITaskProgressBL;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.tasks.logic.TaskProgressBL;
import com.eva.base.tasks.model.TaskProgress;
import com.vs.eva.gaelibrary.cache.SynchronizeCache;

public class GaeTaskExecutionHandler implements IExecutionHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(GaeTaskExecutionHandler.class);
	private ITaskBL<Task> taskBL;
	private ITaskProgressBL<TaskProgress> progressBL;

	public GaeTaskExecutionHandler() {
		taskBL = InstanceFactory.getInstance(TaskBL.class, new Object[] { Task.class });
		progressBL = InstanceFactory.getInstance(TaskProgressBL.class,
				new Object[] { TaskProgress.class });
	}

	public Task executeAsync(String taskId) {
		// Async execution is always refused with TASK_ASYNC_EXECUTION_NOT_SUPPORTED.
		throw new TaskException("TASK_ASYNC_EXECUTION_NOT_SUPPORTED", new Object[]{taskId});
	}

	public Task execute(String taskId) {
		TaskProgress progress = null;
		Task task = null;
		SynchronizeCache synchronize = (SynchronizeCache) CacheManager.getInstance().getCache("Synchronize");
		try {
			synchronize.lock(taskId);
			task = taskBL.getById(taskId);
			progress = getProgress(taskId);
			Class<ITaskExecutor> executor = getExecutorClass(task);
			ITaskExecutor taskExecutor = TaskInstanceFactory.getInstance(executor, new Object[0]);
			boolean success = taskExecutor.submit(task, progress);
			// A false result leaves the status as the executor left it, yet the task is still
			// saved below.
			if (success) {
				task.setStatus(TaskStatus.COMPLETED.name());
			}
			LOGGER.info("Success status of the task execution completion is {}", success);
			return task;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error Executing the task " + taskId, e);
			throw new TaskException("TASK_EXECUTION_FAILED", e, new Object[]{taskId});
		} finally {
			// The null checks cover failures that happen before the task or progress is loaded, so
			// only what was actually read gets updated.
			if (null != task) {
				taskBL.update(task);
			}
			if (null != progress) {
				progressBL.update(progress);
			}
			synchronize.release(taskId);
		}
	}

	private TaskProgress getProgress(String taskId) {
		TaskProgress progress = this.progressBL.getByField("jobId", taskId);
		// A task without progress gets a new record at 0 percent, saved at once so it exists
		// before the executor runs.
		if (null == progress) {
			progress = new TaskProgress();
			progress.setJobId(taskId);
			progress.setPercent(0);
			progressBL.save(progress);
		}
		return progress;
	}
}
