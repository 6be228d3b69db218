/*
 * Runs as a background job that fills one dot card from stored data. For each gather time of the
 * schedule, it asks the DAO for the dots recorded at that moment and marks each one normal in the
 * matching slot. Progress and outcome go into the card's inited-info text: it is set at the start,
 * then replaced at the finish or on error, so others can read it while the task runs. A flag
 * decides whether each marked dot also bumps the manager-wide tap counter.
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.dao.jdbc.Dot;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.TaskDot;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class FetchDotTapTask implements Runnable {
	private static Logger log = Logger.getLogger(FetchDotTapTask.class
			.getName());
	private DotCardDao dotCardDao;
	private DotCard dotCard;
	private BaseSchedule schedule;
	/**
	 * When true, dots marked here are not counted by the tap counter in DotCardManager.
	 */
	private boolean ignoreTapNbr;

	public FetchDotTapTask(DotCardDao dotCardDao, DotCard dotCard,
			BaseSchedule schedule, boolean ignoreTapNbr) {
		this.dotCardDao = dotCardDao;
		this.dotCard = dotCard;
		this.schedule = schedule;
		this.ignoreTapNbr = ignoreTapNbr;
	}

	public void run() {
		long startTime = System.currentTimeMillis();
		dotCard.setInitedInfo("开始:" + Utils.format(new Date(startTime), Utils.Sdf_D19)
				+ " 数据库历史数据打点进行中...");
		try {
			// A card with no task dots skips every query and gets its finished info at once.
			if (dotCard.getTaskDots().size() == 0) {
				dotCard.setInitedInfo("开始:" + Utils.format(new Date(startTime), Utils.Sdf_D19)
						+ " 结束:" + Utils.format(new Date(), Utils.Sdf_D19));
				return;
			}
			if (log.isInfoEnabled()) {
				log.info("开始" + dotCard.getSubpart().getName() + "打点表" + dotCard.getKey() + "历史上报数据初始化");
			}
			long start = System.currentTimeMillis();
			int[] gtTimes = schedule.getGatherTimes();
			for (int i = 0; i < gtTimes.length; i++) {
				// Gather times are minute offsets added to the card's day value in milliseconds;
				// e.g. 90 gives theDay + 5,400,000.
				Timestamp time = new Timestamp(dotCard.getTheDay() + gtTimes[i]
						* 60 * 1000);
				Integer templateId = schedule.getTemplateId();
				List<Dot> dots = dotCardDao.fetchDots(dotCard.getSubpart(),
						templateId, time);
				for (Dot dot : dots) {
					// Index i ties each fetched dot to the slot of the i-th gather time, so the
					// order returned by getGatherTimes matters.
					dotCard.setDot(dot.getRtua(), i, TaskDot.DOT_NORMAL, dot
							.getDataTime());
					if (!ignoreTapNbr) {
						DotCardManager.getInstance().dotTapNbrIncrement();
					}
				}
			}
			if (log.isInfoEnabled()) {
				log.info("完成" + dotCard.getSubpart().getName() + "打点表" + dotCard.getKey()
						+ "历史上报数据初始化,耗时:"
						+ (System.currentTimeMillis() - start) + "ms");
			}
			dotCard.setInitedInfo("开始:" + Utils.format(new Date(startTime), Utils.Sdf_D19)
					+ " 结束:" + Utils.format(new Date(), Utils.Sdf_D19));

			return;
		} catch (Exception e) {
			// Any failure stops the remaining gather times; dots already set stay set and the
			// error text replaces the progress info.
			log.error(e);
			dotCard.setInitedInfo("出错:" + e.getMessage() + ",[开始:"
					+ Utils.format(new Date(startTime), Utils.Sdf_D19) + " 结束:"
					+ Utils.format(new Date(), Utils.Sdf_D19) + "]");
		}
	}

}
