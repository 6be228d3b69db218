/*
 * Quartz job whose only work is calling keep on the DotCardManager singleton; unchecked exceptions
 * from it leave execute unwrapped.
 */
package cn.torronix.epcms.remedy.job;

import cn.torronix.epcms.remedy.service.DotCardManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DotTapKeeper implements Job {
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    DotCardManager.getInstance().keep();
  }
}
