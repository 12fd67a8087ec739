/*
 * Caches TaskHandler records by handler name in the "TaskHandler" namespace, loading them through
 * a task handler business object on a miss.
 */
package com.vs.eva.gaelibrary.cache;

import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.tasks.TaskHandler;
import com.eva.base.tasks.logic.ITaskHandlerBL;
import com.eva.base.tasks.logic.ITaskHandlerCache;
import com.eva.base.tasks.logic.TaskHandlerBL;

public class TaskHandlerCache extends GAECache<String, TaskHandler> implements ITaskHandlerCache<TaskHandler> {

    private Logger LOGGER = LoggerFactory.getLogger(TaskHandlerCache.class);

    private final ITaskHandlerBL<TaskHandler> handlerBl;

    public TaskHandlerCache() {

        // The default constructor builds its own TaskHandlerBL for the TaskHandler type, while the
        // other constructor accepts any implementation.
        this(new TaskHandlerBL(TaskHandler.class));

        LOGGER.debug("Constructed default TaskHandler cache");

    }

    public TaskHandlerCache(ITaskHandlerBL<TaskHandler> handler) {

        super(TaskHandler.class.getSimpleName());

        this.handlerBl = handler;

        LOGGER.debug("Constructed TaskHandler cache");

    }

    @Override
    protected TaskHandler query(String key) {

        LOGGER.debug("Retrieving TaskHandler for the key::" + key);

        TaskHandler handler = handlerBl.getByField("name", key);

        if (null == handler) {

            LOGGER.info("Taskhandler is not available for the key::" + key);

            // GAECache does not cache null, so an unknown name is looked up in the store on every
            // get.
            return null;
        }

        return handler;
    }
}
