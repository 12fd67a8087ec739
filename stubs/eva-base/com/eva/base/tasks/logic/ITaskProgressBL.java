// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the business logic of task progress.
package com.eva.base.tasks.logic;

import com.eva.base.logic.ICRUDOperation;
import com.eva.base.tasks.model.TaskProgress;

public interface ITaskProgressBL<T extends TaskProgress> extends ICRUDOperation<T> {
}
