/*
 * Quartz job that hands its scheduled fire time to ScheduleManager.doDbMonitorForSchedule and logs
 * the elapsed time at debug level.
 */
package cn.torronix.epcms.remedy.job;

import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 补召规则变更监视Job
 * 
 */
public class ScheduleMonitor implements Job {

  private static Logger log = Logger.getLogger(ScheduleMonitor.class.getName());

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // 以触发时间作为补召规则状态更新时的“有效时间”
    log.debug("补召规则变更监视，终端状态更新任务开始执行...");
    long start = System.currentTimeMillis();
    
    try {      
      Date date = context.getFireTime();
      ScheduleManager.getInstance().doDbMonitorForSchedule(date);
      // Integer division truncates, so a run under one second logs 0.
      log.debug("完成补召规则变更监视,终端状态更新任务,耗时:" + (System.currentTimeMillis() - start) / 1000 +"秒");
    } catch (Exception e) {
      // The error is logged and printed but not rethrown, so Quartz sees a normal completion.
      log.error(e);
      e.printStackTrace();
    }
  }
}
