// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// names the executor class that runs the tasks of one type.
package com.eva.base.tasks;

import com.eva.base.annotations.Table;
import com.eva.base.model.BaseModel;

@Table(keys = "name")
public class TaskHandler extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private String executor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}
}
