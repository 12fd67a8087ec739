// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// how far the task with id jobId has got, and what its executor keeps between runs.
package com.eva.base.tasks.model;

import com.eva.base.annotations.Table;
import com.eva.base.model.BaseModel;

@Table
public class TaskProgress extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String jobId;
	private int percent;
	private String progressInfo;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getProgressInfo() {
		return progressInfo;
	}

	public void setProgressInfo(String progressInfo) {
		this.progressInfo = progressInfo;
	}
}
