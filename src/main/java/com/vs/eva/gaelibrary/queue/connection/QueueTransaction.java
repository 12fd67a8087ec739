/*
 * Collects Task objects during a unit of work and, on commit, submits each one to its App Engine
 * push queue, so task creation can take part in the ITransaction commit and rollback flow. save
 * only appends to an in-memory list, and rollback empties that list. commit walks the list in
 * insertion order and calls createInTaskQueue for each task. createInTaskQueue retries failed
 * submissions with growing pauses. When the retries run out, it marks the task
 * TASK_CREATION_FAILED through the task business logic and reports the failure through sendEmail.
 */
package com.vs.eva.gaelibrary.queue.connection;

import com.eva.base.cache.CacheManager;
import com.eva.base.dal.TableSettings;
import com.eva.base.exception.TaskException;
import com.eva.base.factory.InstanceFactory;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.TaskStatus;
import com.eva.base.tasks.logic.ITaskBL;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.transaction.ITransaction;
import com.eva.base.util.JsonUtil;
import com.eva.base.util.ThreadUtil;
import com.eva.base.util.URLUtil;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskAlreadyExistsException;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.vs.eva.gaelibrary.app.configuration.AppConfigurationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class QueueTransaction implements ITransaction<ITransaction<?, ?>, Task> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueueTransaction.class);

    private static final String TASK_URL_KEY = "task_base_url";
    /**
     * Target URL for every queued task, combined with each task's sid; it is read once, at
     * construction.
     */
    private final String TASK_BASE_URL;

    private final ITaskBL<Task> taskBL;

    private List<Task> taskList = new ArrayList<>();
    private boolean active = false;

    public QueueTransaction() {
        AppConfigurationCache cache = (AppConfigurationCache) CacheManager.getInstance().getCache("AppConfiguration");
        String taskUrl = cache.getAsString(TASK_URL_KEY);
        // Construction fails here when the AppConfiguration cache has no task_base_url, so no
        // instance exists without a target URL.
        if(StringUtils.isEmpty(taskUrl)) throw new TaskException("TASK_URL_NOT_CONFIGURED", TASK_URL_KEY);
        this.TASK_BASE_URL = taskUrl;
        this.taskBL = InstanceFactory.getInstance(TaskBL.class, Task.class);
        this.active = true;
    }

    @Override
    public ITransaction<?, ?> get() {
        return this;
    }


    /**
     * We are not actually saving task, but queueing task for later submission.
     */
    @Override
    public Task save(TableSettings<?> settings, Task task) {
        // The task is only buffered; nothing reaches the queue until commit.
        taskList.add(task);
        return task;
    }


    @Override
    public Task update(TableSettings<?> settings, Task task) {
        throw new TaskException("TASK_UPDATE_NOT_SUPPORTED");
    }

    @Override
    public Task delete(TableSettings<?> settings, Task task) {
        throw new TaskException("TASK_DELETE_NOT_SUPPORTED");
    }

    @Override
    public ITransaction<?, ?> commit() {
        // The transaction is marked inactive before any submission, so isActive is false even if a
        // submission below throws. The boolean results are ignored: a task that exhausts its
        // retries is already marked failed and the loop moves on, while a TASK_QUEUE_UNKNOWN
        // exception leaves the loop and skips the remaining tasks.
        active = false;
        if (null == taskList) return this;
        for (Task task : taskList) {
            // The task's own name becomes the queue task name, so a second submission of the same
            // named task lands in the TaskAlreadyExistsException branch instead of creating a
            // duplicate.
            createInTaskQueue(task, 0, task.getName());
        }
        return this;
    }

    @Override
    public ITransaction<?, ?> rollback() {
        active = false;
        taskList.clear();
        return this;
    }


    /**
     * Submits the task to its queue, retrying up to 5 times on failure.
     */
    public boolean createInTaskQueue(Task task, int retryCount, String task_name) {
        try {
            Queue queue = QueueFactory.getQueue(task.getQueueName());
            TaskOptions taskOptions = TaskOptions.Builder.withUrl(URLUtil.parseUrl(TASK_BASE_URL, task.getSid()));
            if(task.isFutureJob()) {
                // A future job is delayed by getScheduledAfter, which countdownMillis treats as
                // milliseconds from now.
                taskOptions.countdownMillis(task.getScheduledAfter());
            }
            // With a blank name the queue service picks the name, and such tasks get no duplicate
            // protection.
            if(StringUtils.isNotBlank(task_name)) {
                taskOptions.taskName(task_name);
            }
            queue.add(taskOptions);
            LOGGER.info("Successfully submitted task to queue");

            return true;
        }  catch(TaskAlreadyExistsException ex) {
            //If task already exists, skip creating again.
            LOGGER.info("Task already created in queue !!", ex);
            return true;
        }catch (Exception e) {
            // An unknown queue is a configuration error, so it is rethrown at once as
            // TASK_QUEUE_UNKNOWN and not retried. Any other exception, including other
            // IllegalStateExceptions, goes on to the retry path.
            if(e instanceof IllegalStateException) {
                IllegalStateException stateExcep = (IllegalStateException) e;
                if(StringUtils.containsIgnoreCase(stateExcep.getMessage(), "queue is unknown")) {
                    //Unknown queue
                    LOGGER.info("Submitting task to queue failed with error :: " + stateExcep.getMessage(), e);
                    throw new TaskException("TASK_QUEUE_UNKNOWN", task.getQueueName());
                }
            }

            // commit starts retryCount at 0, so a task gets up to six attempts. The pause before
            // each retry is the current retryCount in seconds: 0, 1, 2, 3, then 4, about 10
            // seconds in all. Only after the attempt with retryCount 5 fails is the task marked
            // failed.
            if (retryCount < 5) {
                ThreadUtil.sleepQuietly(retryCount, TimeUnit.SECONDS);
                return createInTaskQueue(task, retryCount + 1, task_name);
            } else {
                LOGGER.info("Submitting task to queue failed with error :: " + e.getMessage(), e);
                //Failed marking task and sending email
                taskBL.updateTaskQueueStatus(task, TaskStatus.TASK_CREATION_FAILED);
                sendEmail(task, e);
            }
        }

        return false;
    }

    /**
     * Reports the final failure only through the logger. If that log call throws, the nested catch
     * logs the task's type, queue, JSON payload and parent id. If JSON serialization throws as
     * well, it logs the same details without the payload.
     */
    public void sendEmail(Task task, Exception e){
        try {
            LOGGER.error("Task creation failed, even after 5 retries " + "and exception as follows", e);
        } catch (Exception mailNotificationException) {
            try {
                LOGGER.error("Sending mail to developer failed with following exception: \n" + mailNotificationException + "\n failed task creation details as follows, "
                        + "\n Task Type: " + task.getType() + "\n Queue Name: " + task.getQueueName()
                        + "\n Task Payload: " + JsonUtil.toJson(task.getPayload()) + "\n Parent Task Id: " + task.getParentTaskId(), mailNotificationException);
            } catch (Exception jsonSerializeException) {
                LOGGER.error("Sending mail to developer failed with following exception" + "\n failed task creation details as follows, "
                        + "\n Task Type: " + task.getType() + "\n Queue Name: " + task.getQueueName()
                        + "\n Parent Task Id: " + task.getParentTaskId(), jsonSerializeException);
            }
        }
    }

    public boolean isActive() {
        return active;
    }
}
