/*
 * Quartz job that reloads terminals through DotCardManager, then builds tomorrow's dot card for
 * every schedule currently held by ScheduleManager.
 */
package cn.torronix.epcms.remedy.job;

import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Title: 打点表初始化Job.
 * 
 */
public class DotCardInit implements Job {
  
  private static Logger log = Logger.getLogger(DotCardInit.class.getName());

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    try {
      long start = System.currentTimeMillis();
      
      // 先初始化终端，再初始化打点表
      DotCardManager.getInstance().initRtu();
      
      // 创建次日的打点表
      Calendar c = Calendar.getInstance();
      // The next day comes from the fire time, not the clock, so a late run still targets the day
      // after its planned trigger; a fire time on the 31st of a month yields the 1st of the next.
      c.setTime(context.getFireTime());
      c.add(Calendar.DAY_OF_MONTH, 1);
      Date nextDay = c.getTime();
      
      Collection<BaseSchedule> schedules = ScheduleManager.getInstance().getCurrSchedules().values();
      for (BaseSchedule schedule : schedules) {
        DotCardManager.getInstance().initDotCard(schedule, nextDay, null, true);
      }
      
      log.info("完成打点表初始化Job执行，耗时:" + (System.currentTimeMillis() - start) + "ms");
    } catch (Exception e) {
      log.error(e);
      e.printStackTrace();
      // Any failure stops the remaining schedules and reaches Quartz as a JobExecutionException.
      throw new JobExecutionException(e);
    }
  }
}
