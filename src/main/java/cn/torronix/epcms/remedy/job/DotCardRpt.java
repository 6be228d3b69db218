/*
 * Daily Quartz job that stores yesterday's dot card throughput statistics, then removes expired
 * dot cards from every region's map. The two phases sit in separate try blocks, so a failed
 * statistics step still lets removal run; errors in either are only logged, never passed to
 * Quartz.
 */
package cn.torronix.epcms.remedy.job;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;
import cn.torronix.epcms.remedy.service.Subpart;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Title: 打点表汇总任务.
 * 
 */
public class DotCardRpt implements Job {
  
  private static Logger log = Logger.getLogger(DotCardRpt.class.getName());


  /**
   * 打点表汇总及删除任务：按照前一天的打点表生成报表及到期的打点表删除
   */
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // 统计打点表数据库概要信息
    try {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.DAY_OF_MONTH, -1); // 昨天
      
      int year = c.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, so January is passed to statThroughputRpt as 0.
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);
      
      DotCardManager.getInstance().statThroughputRpt(year, month, day);
      log.info("完成打点表统计JOB执行");
    } catch (Exception e) {
      log.error("打点表统计存库错误，" + e);
    }

    // 删除超过历史保存限制的打点表
    try {
      int historyKeepDays = ScheduleManager.getInstance().getHistoryKeepDays();
      Calendar c = Calendar.getInstance();
      // With historyKeepDays 7 on the 20th, removal starts at the 12th and the loop below steps
      // back one day per pass for 30 passes, leaving the 13th through the 20th.
      c.add(Calendar.DAY_OF_MONTH, -(historyKeepDays + 1)); // 超过保留天数的最后一天
      
      Collection<BaseSchedule> values = ScheduleManager.getInstance().getCurrSchedules().values();
      for(int i = 0; i < 30; i++) {
      Date historyDay = c.getTime();
      for (BaseSchedule schedule : values) {
        String key = Utils.getDotCardKeyOfDay(schedule.getTemplateId(), historyDay);
        Collection<Subpart> subparts = DotCardManager.getInstance().getSubparts().values();
        for (Subpart subpart : subparts) {
          DotCard dotCard = subpart.getDotCards().remove(key);
          // Only keys that were present are logged, so days cleaned by earlier runs stay silent.
          if (dotCard != null) {
            log.info(subpart.getName() + "移除历史打点表,key：" + key);
          }
        }
      }
      
      // 前一天
      c.add(Calendar.DAY_OF_MONTH, -1);
      }
    } catch (Exception e) {
      log.error(e);
    }
  }
}
