/*
 * Quartz job that, for the one template named in its job data, asks the schedule which sampling
 * points are due at the fire time and has every region scan its own dot card for them, adding up
 * the missed-point counts. It returns early while DotCardManager is pausing or when the template
 * no longer has a schedule. An inactive schedule is still scanned after its log line. Any
 * exception is logged and rethrown to Quartz.
 */
package cn.torronix.epcms.remedy.job;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.ScanningRange;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;
import cn.torronix.epcms.remedy.service.Subpart;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 打点表扫描任务
 *
 * 
 */
public class RemedyScanner implements Job {
  
  private static Logger log = Logger.getLogger(RemedyScanner.class.getName());

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    try {
      if (DotCardManager.getInstance().isPausing()) {
        log.info("业务前置处理忙或者故障，取消本次漏点扫描");
        return;
      }
      
      long start = System.currentTimeMillis();
     
      // 获取JOB对应的模板
      Integer templateId = (Integer) context.getJobDetail().getJobDataMap().get("#TemplateId");
      // The "#TemplateId" entry must hold an Integer, or the cast above throws ClassCastException,
      // which the catch rethrows.
      BaseSchedule schedule = ScheduleManager.getInstance().getSchedule(templateId);
      
      // 如果本模版已经没有补召规则了， 也退出
      if (schedule == null) {
          log.warn("扫描JOB警告，模板Id" + templateId + "的补召规则为空");
          return;
      }
      
      // 如果本模版不是启用状态的，仅记录日志
      if (schedule.isActive() == false) {
          log.info("模板" + schedule.getTemplateId()+"漏点扫描任务当前状态未激活");
      }
      
      Date fireTime = context.getFireTime();

      // 本次扫描寻找哪些抄表时间点
      ScanningRange range = schedule.getScanRange(fireTime);

      // The debug text maps each range index to getGatherTimes(), so indices must fall inside that
      // array; range {0,2} with gather times {0,60,120} prints 0,120.
      if (log.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        sb.append("昨日采样时点[");
        if (range.getPreRange() != null) {
          // The first flag puts commas only between values, so a null or empty range prints as [].
          boolean first = true;
          for (int i : range.getPreRange()) {
            if (first) {
              first = false;
            } else {
              sb.append(",");
            }
            sb.append(schedule.getGatherTimes()[i]);
          }
        }

        sb.append("]");

        sb.append("，今日采样时点[");
        if (range.getRange() != null) {
          boolean first = true;
          for (int i : range.getRange()) {
            if (first) {
              first = false;
            } else {
              sb.append(",");
            }
            sb.append(schedule.getGatherTimes()[i]);
          }
        }
        sb.append("]");

        log.debug("开始扫描各地区，模板Id:" + templateId + "，下次扫描时点(分钟):" + sb.toString() + ",昨天采样点下标:" + Utils.intArrayToStr(range.getPreRange()) + ",当天采样点下标:"
            + Utils.intArrayToStr(range.getRange()));
      }

      int nbr = 0;
      
      // 扫描所有地区，各地区维持一个独立的打点表
      if (range.getPreRange() != null || range.getRange() != null) {
        Collection<Subpart> values = DotCardManager.getInstance().getSubparts().values();
        for (Subpart sub : values) {
          nbr += sub.scan(range, schedule, fireTime);
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("完成各地区模板Id" + templateId + "的打点表扫描,共有漏点数:" + nbr + ",耗时:" + (System.currentTimeMillis() - start) + "ms");
      }
    } catch (Exception e) {
      log.error(e);
      throw new JobExecutionException(e);
    }
  }
}
