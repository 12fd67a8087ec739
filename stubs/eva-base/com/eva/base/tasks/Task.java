// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a unit of background work: its handler type, queue, payload, status and schedule.
package com.eva.base.tasks;

import com.eva.base.annotations.Table;
import com.eva.base.model.BaseModel;

import java.util.Map;

@Table
public class Task extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String queueName;
	private Map<String, Object> payload;
	private String status;
	private String createdVia;
	private boolean futureJob;
	private long scheduledAfter;
	private String parentTaskId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public Map<String, Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, Object> payload) {
		this.payload = payload;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreatedVia() {
		return createdVia;
	}

	public void setCreatedVia(String createdVia) {
		this.createdVia = createdVia;
	}

	/** A future job waits scheduledAfter milliseconds before it is delivered. */
	public boolean isFutureJob() {
		return futureJob;
	}

	public void setFutureJob(boolean futureJob) {
		this.futureJob = futureJob;
	}

	public long getScheduledAfter() {
		return scheduledAfter;
	}

	public void setScheduledAfter(long scheduledAfter) {
		this.scheduledAfter = scheduledAfter;
	}

	public String getParentTaskId() {
		return parentTaskId;
	}

	public void setParentTaskId(String parentTaskId) {
		this.parentTaskId = parentTaskId;
	}
}
