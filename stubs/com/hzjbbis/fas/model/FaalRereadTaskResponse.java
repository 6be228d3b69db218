/*
 * Stand-in for the front end's protocol library (com.hzjbbis.fas.model), which no registry serves:
 * the dot tap that the business front end sends for each task datum it received. Only the members
 * the project calls, and the setters a front end needs to build one; it crosses the wire by Java
 * serialization.
 */
package com.hzjbbis.fas.model;

import java.io.Serializable;
import java.util.Date;

public class FaalRereadTaskResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String logicAddress;
	private String taskNum;
	private String taskTemplateID;
	private Date SJSJ;
	/** 0 normal collection, any other value remedy collection */
	private int rereadTag;

	public String getLogicAddress() {
		return logicAddress;
	}

	public void setLogicAddress(String logicAddress) {
		this.logicAddress = logicAddress;
	}

	public String getTaskNum() {
		return taskNum;
	}

	public void setTaskNum(String taskNum) {
		this.taskNum = taskNum;
	}

	public String getTaskTemplateID() {
		return taskTemplateID;
	}

	public void setTaskTemplateID(String taskTemplateID) {
		this.taskTemplateID = taskTemplateID;
	}

	public Date getSJSJ() {
		return SJSJ;
	}

	public void setSJSJ(Date sjsj) {
		this.SJSJ = sjsj;
	}

	public int getRereadTag() {
		return rereadTag;
	}

	public void setRereadTag(int rereadTag) {
		this.rereadTag = rereadTag;
	}
}
