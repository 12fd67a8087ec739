/*
 * Checks, against local App Engine services and a Firestore-backed data layer, that saving a Task
 * through TaskBL puts a push task on the queue it names, with a URL made of the configured base
 * URL and the task id. It then checks that passing that id to the GAE execution handler runs the
 * task to completion. setUp registers a handler type "finish" whose executor reports 100 percent
 * in one run, and it seeds the "task_base_url" value that queuing needs. Other tests cover queuing
 * that waits for commit, refused queues and URLs, and operations the queue layer refuses.
 */
package com.vs.eva.gaelibrary.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eva.base.cache.Cache;
import com.eva.base.cache.CacheManager;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.TaskException;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.TaskHandler;
import com.eva.base.tasks.TaskStatus;
import com.eva.base.tasks.execution.EvaTaskExecutor;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.tasks.logic.TaskHandlerBL;
import com.eva.base.tasks.logic.TaskProgressBL;
import com.eva.base.tasks.model.TaskProgress;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.BaseGaeFSDal;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;
import com.vs.eva.gaelibrary.queue.connection.QueueTransaction;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GaeTaskExecutionTest {

	/** Finishes a task in one run. */
	public static class FinishingExecutor extends EvaTaskExecutor {
		public FinishingExecutor() {
			super(false);
		}

		@Override
		public boolean execute(Task task, TaskProgress progress) {
			// Setting 100 percent and returning true lets the first test see COMPLETED after a
			// single execute call and read percent 100 back from stored progress.
			progress.setPercent(100);
			return true;
		}
	}

	/**
	 * The helper must be set up before any local service is used and torn down after each test,
	 * which setUp and tearDown do.
	 */
	private final LocalServiceTestHelper services = Example.localServices();
	private final TaskBL<Task> tasks = new TaskBL<>(Task.class);
	/**
	 * Kept as a field so a test can invalidate the base URL and check the refusal that follows.
	 */
	private Cache<String, Object> configuration;

	@BeforeEach
	@SuppressWarnings("unchecked")
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(new BaseGaeFSDal<>(), new FSTransactionManager());
		configuration = (Cache<String, Object>) CacheManager.getInstance().getCache("AppConfiguration");
		// With this base URL, a task whose sid is 42 is expected on the queue at "/tasks/run/42",
		// as the first test asserts.
		configuration.set("task_base_url", "/tasks/run");
		TaskHandler handler = new TaskHandler();
		handler.setName("finish");
		handler.setExecutor(FinishingExecutor.class.getName());
		// The handler is stored under the name "finish", which task() uses as the type, so
		// execution can find FinishingExecutor by its class name.
		new TaskHandlerBL<>(TaskHandler.class).save(handler);
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	private static Task task(String queue) {
		Task task = new Task();
		task.setType("finish");
		task.setQueueName(queue);
		return task;
	}

	private static List<String> queued() {
		// Only the local "default" queue is read, so tasks placed on any other queue are not
		// counted here.
		QueueStateInfo queue = LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("default");
		return queue.getTaskInfo().stream().map(QueueStateInfo.TaskStateInfo::getUrl).collect(Collectors.toList());
	}

	@Test
	void savedTaskIsQueuedAndExecutedById() {
		Task task = tasks.save(task("default"));
		assertEquals(List.of("/tasks/run/" + task.getSid()), queued());

		// The id is passed as a string, and the returned task and the stored one are both checked
		// for COMPLETED.
		Task executed = new GaeTaskExecution().handler().execute(task.getSid().toString());
		assertEquals(TaskStatus.COMPLETED.name(), executed.getStatus());
		assertEquals(TaskStatus.COMPLETED.name(), tasks.getById(task.getSid()).getStatus());
		// Progress is stored apart from the task and found by its "jobId" field, which equals the
		// task id as a string.
		assertEquals(100, new TaskProgressBL<>(TaskProgress.class).getByField("jobId", task.getSid().toString()).getPercent());
	}

	@Test
	void taskInATransactionIsQueuedAtCommitOnly() {
		TransactionManager.getInstance().begin();
		tasks.save(task("default"));
		// Inside a transaction the save does not queue anything yet. Commit queues it, and
		// rollback drops the second save, so the count stays at 1.
		assertEquals(0, queued().size());
		TransactionManager.getInstance().commit();
		assertEquals(1, queued().size());

		TransactionManager.getInstance().begin();
		tasks.save(task("default"));
		TransactionManager.getInstance().rollback();
		assertEquals(1, queued().size());
	}

	@Test
	void unknownQueueAndMissingBaseUrlAreRefused() {
		// The queue is checked while the base URL is still set. The URL is removed only
		// afterwards, and with a valid queue, so each assertion meets exactly one failing rule.
		BaseEvaException unknown = assertThrows(TaskException.class, () -> tasks.save(task("nowhere")));
		assertEquals("TASK_QUEUE_UNKNOWN", unknown.getErrorCode());
		configuration.invalidate("task_base_url");
		BaseEvaException noUrl = assertThrows(TaskException.class, () -> tasks.save(task("default")));
		assertEquals("TASK_URL_NOT_CONFIGURED", noUrl.getErrorCode());
	}

	@Test
	void unsupportedOperationsAreRefused() {
		QueueTransaction transaction = new QueueTransaction();
		// The refusal is raised with its own error code whatever the arguments are, so null is
		// enough here.
		assertEquals("TASK_UPDATE_NOT_SUPPORTED", assertThrows(TaskException.class, () -> transaction.update(null, new Task())).getErrorCode());
		assertEquals("TASK_DELETE_NOT_SUPPORTED", assertThrows(TaskException.class, () -> transaction.delete(null, new Task())).getErrorCode());
		assertEquals("TASK_ASYNC_EXECUTION_NOT_SUPPORTED",
				assertThrows(TaskException.class, () -> new GaeTaskExecutionHandler().executeAsync("1")).getErrorCode());
	}
}
