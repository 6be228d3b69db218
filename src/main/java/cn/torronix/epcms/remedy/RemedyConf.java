/*
 * Holds the remedy service's startup settings as a plain bean. ApplicationBridge reads it as the
 * "remedyConf" Spring bean, hands each value to ScheduleManager or DotCardManager, and passes the
 * services map, keyed by listening port, to the server. Settings that are never set keep their
 * field defaults: historyKeepDays 2, the int thresholds 0 and the cron strings null.
 */
package cn.torronix.epcms.remedy;

import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.server.Service;

import java.util.HashMap;
import java.util.Map;

public class RemedyConf {
	
	/**
	 * Keyed by port, so a port holds only one service, and putting a second one under the same
	 * port replaces the first.
	 */
	private Map<Integer,Service> services = new HashMap<Integer,Service>();
	
	private DotCardDao dotCardDao;
	
	/** 补招数据保留天数 */
	private Integer historyKeepDays = 2;
	
	/** 补招数据统计上报cron */
	private String rptCronExpression; 
		
	/**  补招任务监控cron */
	private String scheduleMonitorCronExpression; 
	
	/**  打点表清理cron */
	private String dotTapKeeperCronExpression; 
	
	/**  清理补招任务历史数据cron */
	private String remedyKeeperCronExpression;
	
	/**  打点表初始化cron */
	private String initDotCardCronExpression;
	
	/**  补招故障检测阈值 */
	private int bpFaultCheckValue;
	
	/**  繁忙检测值 */
	private int bpBusyingCheckValue;
	
	/**  无采样数据统计阈值 */
	private int pauseValue;
	
	/**  补招请求缓冲区大小 */
	private int requestCacheMax;
	
	/**  终端正常通信率统计有效天数 */
	private int rtuComHealthDaysValue;
	
	/**
	 * The cron getters return the configured strings unchanged; ApplicationBridge hands each one
	 * to a ScheduleManager setter, and an unset one arrives there as null.
	 */
	public String getRptCronExpression() {
		return rptCronExpression;
	}

	public void setRptCronExpression(String rptCronExpression) {
		this.rptCronExpression = rptCronExpression;
	}

	public String getDotTapKeeperCronExpression() {
		return dotTapKeeperCronExpression;
	}

	public int getBpFaultCheckValue() {
		return bpFaultCheckValue;
	}

	public int getBpBusyingCheckValue() {
		return bpBusyingCheckValue;
	}

	public void setDotTapKeeperCronExpression(String dotTapKeeperCronExpression) {
		this.dotTapKeeperCronExpression = dotTapKeeperCronExpression;
	}

	public void setBpFaultCheckValue(int bpFaultCheckValue) {
		this.bpFaultCheckValue = bpFaultCheckValue;
	}

	public void setBpBusyingCheckValue(int bpBusyingCheckValue) {
		this.bpBusyingCheckValue = bpBusyingCheckValue;
	}

	/**
	 * Returns the held map itself rather than a copy, so changes made through it are seen by later
	 * readers.
	 */
	public Map<Integer, Service> getServices() {
		return services;
	}

	public void setServices(Map<Integer, Service> services) {
		this.services = services;
	}

	public DotCardDao getDotCardDao() {
		return dotCardDao;
	}

	public void setDotCardDao(DotCardDao dotCardDao) {
		this.dotCardDao = dotCardDao;
	}


	/**
	 * Boxed value: ApplicationBridge unboxes it in its startup loop bound, so null would throw
	 * NullPointerException there.
	 */
	public Integer getHistoryKeepDays() {
		return historyKeepDays;
	}

	/**
	 * This value also fixes how many days of dot cards are built at startup: today plus this many.
	 */
	public void setHistoryKeepDays(Integer historyKeepDays) {
		this.historyKeepDays = historyKeepDays;
	}

	public void setScheduleMonitorCronExpression(
			String scheduleMonitorCronExpression) {
		this.scheduleMonitorCronExpression = scheduleMonitorCronExpression;
	}

	public String getScheduleMonitorCronExpression() {
		return scheduleMonitorCronExpression;
	}

	public void setRemedyKeeperCronExpression(String remedyKeeperCronExpression) {
		this.remedyKeeperCronExpression = remedyKeeperCronExpression;
	}

	public String getRemedyKeeperCronExpression() {
		return remedyKeeperCronExpression;
	}

	public int getPauseValue() {
		return pauseValue;
	}

	public void setPauseValue(int pauseValue) {
		this.pauseValue = pauseValue;
	}

	/**
	 * Passed to DotCardManager as is; left unset, it is 0.
	 */
	public int getRequestCacheMax() {
		return requestCacheMax;
	}

	public void setRequestCacheMax(int requestCacheMax) {
		this.requestCacheMax = requestCacheMax;
	}

	public String getInitDotCardCronExpression() {
		return initDotCardCronExpression;
	}

	public void setInitDotCardCronExpression(String initDotCardCronExpression) {
		this.initDotCardCronExpression = initDotCardCronExpression;
	}

	/**
	 * Passed unchanged to DotCardManager.setRtuComHealthDaysValue; 0 when never set.
	 */
	public int getRtuComHealthDaysValue() {
		return rtuComHealthDaysValue;
	}

	public void setRtuComHealthDaysValue(int rtuComHealthDaysValue) {
		this.rtuComHealthDaysValue = rtuComHealthDaysValue;
	}

}
