/*
 * Holds a gather schedule as an ordered array of minute-of-day gather points, and leaves it to
 * subclasses to build that array, map a data time to a scan range, and report changes. The
 * concrete helpers here all read gatherTimes: getScanRange(int,int) collects the indexes of points
 * inside a minute window, timeToIndex finds the index of one point, and isGatherScheChanged
 * compares the four gather parameters of two schedules. gatherTimes must be set, through
 * initSchedule or setGatherTimes, before any helper runs, because each one reads its length
 * directly.
 */
package cn.torronix.epcms.remedy.model;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseSchedule implements Serializable {
	private String dwdm;
	
	protected Integer templateId;
	protected String templateName;
	protected int gthBaseType;
	protected int gthBase;
	protected int gthIntervalType;
	protected int gthInterval;

	protected int dotLen;
	protected int[] gatherTimes;// 采集点，按采集顺序排列时刻的分钟数

	protected boolean active;

	/* 补召计划日历时间 */
	protected String quartzCronExpression = "";

	public abstract void initSchedule(String templateName) throws Exception;

	/**
	 * 
	 * @param dataTime
	 *            数据时间
	 * @return ScanningRange
	 */
	public abstract ScanningRange getScanRange(Date dataTime);

	public abstract boolean isRemedyScheChanged(BaseSchedule newOne);

	public abstract void profile(PrintStream ps) throws Exception;

	/**
	 * Both bounds are inclusive, and the result holds indexes into gatherTimes rather than
	 * minutes. For example, gatherTimes {0,15,30,45} with a window of 10..30 gives {1,2}. A window
	 * that matches no point gives an empty array. Only range is filled, so twoRange stays false
	 * and preRange stays null.
	 */
	public ScanningRange getScanRange(int minute1, int minute2) {
		ScanningRange range = new ScanningRange();
		List<Integer> temp = new ArrayList<Integer>();
		for (int i = 0; i < gatherTimes.length; i++) {
			if(gatherTimes[i] >= minute1 && gatherTimes[i] <= minute2) {
				temp.add(i);
			}
		}
		int[] indexs = new int[temp.size()];
		for (int i = 0; i < indexs.length; i++) {
			indexs[i] = temp.get(i);
		}
		range.setRange(indexs);
		return range;
	}

	/**
	 * Returns true as soon as any of base type, base, interval type or interval differs. Template
	 * name, dotLen and gatherTimes are not compared.
	 */
	public boolean isGatherScheChanged(BaseSchedule newOne) {
		if (this.getGthBase() == newOne.getGthBase() && this.getGthInterval() == newOne.getGthInterval() && this.getGthBaseType() == newOne.getGthBaseType() && this.getGthIntervalType() == newOne.getGthIntervalType()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 采集时刻分钟数到采集点下标
	 * 
	 * @param minuteOfDay
	 * @return -1表示在采样点中不存在
	 */
	public int timeToIndex(int minuteOfDay) {
		int index = -1;
		// The scan stops at the first match, so if minutes are duplicated the lowest index is
		// returned.
		for (int i = 0; i < gatherTimes.length; i++) {
			if (gatherTimes[i] == minuteOfDay) {
				index = i;
				break;
			}
		}
		return index;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public int getGthBaseType() {
		return gthBaseType;
	}

	public int getGthBase() {
		return gthBase;
	}

	public int getGthIntervalType() {
		return gthIntervalType;
	}

	public int getGthInterval() {
		return gthInterval;
	}

	public int getDotLen() {
		return dotLen;
	}

	public int[] getGatherTimes() {
		return gatherTimes;
	}

	public boolean isActive() {
		return active;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public void setGthBaseType(int gthBaseType) {
		this.gthBaseType = gthBaseType;
	}

	public void setGthBase(int gthBase) {
		this.gthBase = gthBase;
	}

	public void setGthIntervalType(int gthIntervalType) {
		this.gthIntervalType = gthIntervalType;
	}

	public void setGthInterval(int gthInterval) {
		this.gthInterval = gthInterval;
	}

	public void setDotLen(int dotLen) {
		this.dotLen = dotLen;
	}

	public void setGatherTimes(int[] gatherTimes) {
		this.gatherTimes = gatherTimes;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getQuartzCronExpression() {
		return quartzCronExpression;
	}

	public void setQuartzCronExpression(String quartzCronExpression) {
		this.quartzCronExpression = quartzCronExpression;
	}

	public String getDwdm() {
		return dwdm;
	}

	public void setDwdm(String dwdm) {
		this.dwdm = dwdm;
	}

}
