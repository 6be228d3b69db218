/*
 * Stand-in for the front end's protocol library (com.hzjbbis.fas.model), which no registry serves:
 * the remedy read request that this service sends to the business front end. Only the members the
 * project calls; it crosses the wire by Java serialization.
 */
package com.hzjbbis.fas.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class FaalReadTaskDataRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date startTime;
	private int count;
	private int frequence;
	private String taskNum;
	private List<String> rtuIds;
	private List<Long> cmdIds;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getFrequence() {
		return frequence;
	}

	public void setFrequence(int frequence) {
		this.frequence = frequence;
	}

	public String getTaskNum() {
		return taskNum;
	}

	public void setTaskNum(String taskNum) {
		this.taskNum = taskNum;
	}

	public List<String> getRtuIds() {
		return rtuIds;
	}

	public void setRtuIds(List<String> rtuIds) {
		this.rtuIds = rtuIds;
	}

	public List<Long> getCmdIds() {
		return cmdIds;
	}

	public void setCmdIds(List<Long> cmdIds) {
		this.cmdIds = cmdIds;
	}
}
