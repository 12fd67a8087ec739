// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the states of a task that the library sets.
package com.eva.base.tasks;

public enum TaskStatus {
	COMPLETED, TASK_CREATION_FAILED
}
