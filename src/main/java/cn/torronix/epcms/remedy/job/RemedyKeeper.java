/*
 * Quartz job that hands each firing to doRemedy on the DotCardManager singleton, with no logging
 * or exception handling of its own.
 */
package cn.torronix.epcms.remedy.job;

import cn.torronix.epcms.remedy.service.DotCardManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Title: 补召维护Job.
 * 
 */
public class RemedyKeeper implements Job {

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    DotCardManager.getInstance().doRemedy();
  }

}
