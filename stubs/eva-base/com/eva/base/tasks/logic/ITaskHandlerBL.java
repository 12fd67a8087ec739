// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the business logic of task handlers.
package com.eva.base.tasks.logic;

import com.eva.base.logic.ICRUDOperation;
import com.eva.base.tasks.TaskHandler;

public interface ITaskHandlerBL<T extends TaskHandler> extends ICRUDOperation<T> {
}
