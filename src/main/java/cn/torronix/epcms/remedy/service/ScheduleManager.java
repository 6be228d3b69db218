/*
 * Runs one shared Quartz scheduler with five fixed periodic jobs plus one scan job per active
 * template, and keeps the templates it has accepted in a map keyed by template id. start() builds
 * or reuses the scheduler, replays the scan jobs in the map when it had to build a new one,
 * registers the fixed jobs from the injected cron strings and then starts firing.
 * doDbMonitorForSchedule compares the database templates against that map, posting new ones and
 * replacing scan jobs whose remedy rule or active flag changed. The cron fields and the DAO are
 * null until their setters run, so these must be set before start() or a monitor pass.
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.job.DotCardInit;
import cn.torronix.epcms.remedy.job.DotCardRpt;
import cn.torronix.epcms.remedy.job.DotTapKeeper;
import cn.torronix.epcms.remedy.job.RemedyKeeper;
import cn.torronix.epcms.remedy.job.RemedyScanner;
import cn.torronix.epcms.remedy.job.ScheduleMonitor;
import cn.torronix.epcms.remedy.model.BaseSchedule;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;

/**
 * 任务计划调度管理类
 */
public class ScheduleManager {
    private static Logger log = Logger.getLogger(ScheduleManager.class.getName());
    /**
     * Single shared instance, created on the first getInstance() call.
     */
    private static ScheduleManager instance;
    private DotCardDao dotCardDao;
    /**
     * Holds the last schedule accepted for each template id, inactive ones included; the monitor
     * diffs against it, and start() replays it after stop() has discarded the scheduler.
     */
    private Map<Integer, BaseSchedule> currSchedules = new HashMap<Integer, BaseSchedule>();
    /**
     * Each fixed job name is also its trigger name, in group "DEFAULT"; profile() looks triggers
     * up by these names.
     */
    public static String ScheduleMonitorJobName = "scheduleMonitor";
    private String scheduleMonitorCronExpression;
    public static String dotTapKeeperJobName = "dotTapKeeper";
    private String dotTapKeeperCronExpression;
    public static String remedyKeeperJobName = "remedyKeeper";
    private String remedyKeeperCronExpression;
    public static String dotCardRptJobName = "dotCardRpt";
    private String dotCardRptCronExpression;
    public static String dotCardInitJobName = "dotCardInit";
    private String dotCardInitCronExpression;
    /**
     * Defaults to 2 until setHistoryKeepDays is called.
     */
    private Integer historyKeepDays = 2;

    /**
     * Null before the first start() or postSchedule() and after stop(); postSchedule can create it
     * without starting it.
     */
    private Scheduler sched;

    private ScheduleManager() {
    }

    public static ScheduleManager getInstance() {
        if (instance == null)
            instance = new ScheduleManager();

        return instance;
    }

    public void start() throws Exception {
        // If postSchedule already created the scheduler before start(), this branch is skipped and
        // the scan jobs it queued are kept as they are.
        if ((sched == null) || (sched.isShutdown())) {
            SchedulerFactory sf = new org.quartz.impl.StdSchedulerFactory();
            sched = sf.getScheduler();
            //stop()后重建的调度器补上已有模板的扫描任务
            for (BaseSchedule schedule : this.currSchedules.values()) {
                // Here sched is already set, so postSchedule reuses it; it logs and swallows
                // errors per template, so one bad cron string does not abort start().
                postSchedule(schedule);
            }
        }

        //补召规则变更监视任务
        JobDetail job = new JobDetail(ScheduleMonitorJobName, "DEFAULT", ScheduleMonitor.class);
        String triggerName = ScheduleMonitorJobName;
        CronTrigger trigger = new CronTrigger(triggerName, "DEFAULT", ScheduleMonitorJobName, "DEFAULT",
                this.scheduleMonitorCronExpression);
        // Quartz rejects a job name that is already stored in the group, so calling start() again
        // without stop() throws at this point.
        sched.scheduleJob(job, trigger);

        //创建业务前置状态监视任务
        job = new JobDetail(dotTapKeeperJobName, "DEFAULT", DotTapKeeper.class);
        triggerName = dotTapKeeperJobName;
        trigger = new CronTrigger(triggerName, "DEFAULT", dotTapKeeperJobName, "DEFAULT",
        		this.dotTapKeeperCronExpression);
        sched.scheduleJob(job, trigger);

        //创建补召指令发送任务
        job = new JobDetail(remedyKeeperJobName, "DEFAULT", RemedyKeeper.class);
        triggerName = remedyKeeperJobName;
        trigger = new CronTrigger(triggerName, "DEFAULT", remedyKeeperJobName, "DEFAULT",
        		this.remedyKeeperCronExpression);
        sched.scheduleJob(job, trigger);
        
        //创建打点表统计任务
        job = new JobDetail(dotCardRptJobName, "DEFAULT", DotCardRpt.class);
        triggerName = dotCardRptJobName;
        trigger = new CronTrigger(triggerName, "DEFAULT", dotCardRptJobName, "DEFAULT",
        		this.dotCardRptCronExpression);
        sched.scheduleJob(job, trigger);
        
        //创建打点表初始化任务
        job = new JobDetail(dotCardInitJobName, "DEFAULT", DotCardInit.class);
        triggerName = dotCardInitJobName;
        trigger = new CronTrigger(triggerName, "DEFAULT", dotCardInitJobName, "DEFAULT",
                this.dotCardInitCronExpression);
        sched.scheduleJob(job, trigger);
        
        // Nothing fires before this call, including scan jobs queued earlier by postSchedule.
        sched.start();
    }

    public void stop() throws Exception {
        if ((sched != null) && (!sched.isShutdown()))
        {
            // Waits for running jobs to finish; clearing sched makes the next start() or
            // postSchedule() build a new scheduler, while currSchedules is kept for replay.
            sched.shutdown(true);
            sched = null;
        }
    }

    public void removeSchedule(BaseSchedule schedule) {
        // The map entry goes first, so the template is forgotten even if the job delete fails. The
        // name must match postSchedule's format: template 7 gives "7_SCAN". With no scheduler, the
        // resulting NullPointerException is caught and logged.
        this.currSchedules.remove(schedule.getTemplateId());
        try {
            String jobName = schedule.getTemplateId() + "_SCAN";
            sched.deleteJob(jobName, "DEFAULT");
            log.info("删除模板" + schedule.getTemplateId() + "漏点扫描任务");
        } catch (Exception e) {
            log.error(e);
        }
    }

    public void postSchedule(BaseSchedule schedule) throws Exception {
        // Creates the scheduler without starting it, so templates can be queued before start().
        if ((sched == null) || (sched.isShutdown())) {
            SchedulerFactory sf = new org.quartz.impl.StdSchedulerFactory();
            sched = sf.getScheduler();
        }

        try {
            // Inactive templates get no Quartz job but are still recorded below, so a later switch
            // to active shows up as a change in the monitor.
            if (schedule.isActive()) {
                String jobName = schedule.getTemplateId() + "_SCAN";
                String cronExpression = schedule.getQuartzCronExpression();
                scheduleJob(schedule.getTemplateId(), jobName, cronExpression, RemedyScanner.class);
                log.info("新增模板" + schedule.getTemplateId() + "漏点扫描任务，并启动");
            } else {
                log.info("新增模板" + schedule.getTemplateId() + "漏点扫描任务");
            }
            // Reached only when scheduling succeeded. A failure leaves the template out of the
            // map, so the next monitor pass treats it as new and retries it, including
            // initDotCard.
            this.currSchedules.put(schedule.getTemplateId(), schedule);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Looks for an existing job name without regard to case. If one is found, only its trigger,
     * named the same as the job, is replaced, and the JobDetail keeps the data map it was created
     * with. Otherwise a new job of jobClass is stored together with the trigger.
     */
    private void scheduleJob(Integer templateId, String jobName, String cronExpression, Class jobClass) throws Exception {
        boolean scheduled = false;
        String[] jobNames = sched.getJobNames("DEFAULT");
        for (String name : jobNames) {
            if (name.equalsIgnoreCase(jobName)) {
                scheduled = true;
                break;
            }
        }

        String triggerName = jobName;
        CronTrigger trigger = new CronTrigger(triggerName, "DEFAULT", jobName, "DEFAULT", cronExpression);
        if (scheduled)
            sched.rescheduleJob(triggerName, "DEFAULT", trigger);
        else {
            JobDetail job = new JobDetail(jobName, "DEFAULT", jobClass);
            // Set only when the job is first created; a reschedule does not touch it.
            job.getJobDataMap().put("#TemplateId", templateId);
            sched.scheduleJob(job, trigger);
        }
    }

    /**
     * A template seen for the first time gets its dot card initialised for the given date and is
     * then posted. A changed gather rule re-initialises the dot card and replaces the map entry. A
     * changed remedy rule or active flag replaces the scan job. Templates that vanish from the
     * database stay in the map with their jobs; only removeSchedule drops them.
     */
    public void doDbMonitorForSchedule(Date date) {  //轮询补召模板的创建情况
        try {
            List<BaseSchedule> schedules = this.dotCardDao.getTaskSchedules(null);
            for (BaseSchedule schedule : schedules) {
                // Errors are caught per template, so one bad template does not stop the rest of
                // the pass.
                try {
                    BaseSchedule oldOne = this.currSchedules.get(schedule.getTemplateId());
                    if (oldOne == null) {
                        DotCardManager.getInstance().initDotCard(schedule, date, null, false);
                        postSchedule(schedule);
                        // A new template has nothing to compare against, so the rule checks are
                        // skipped.
                        continue;
                    }

                    if (oldOne.isGatherScheChanged(schedule)) {
                        if (log.isInfoEnabled()) {
                            log.info("模板" + schedule.getTemplateName() + "(" + schedule.getTemplateId() + ")采集规则有变");
                        }
                        //重新判断当天的打点表规则
                        DotCardManager.getInstance().initDotCard(schedule, date, null, false);
                        // When only the gather rule changed, the scan job is left untouched, yet
                        // the map still takes the new object.
                        this.currSchedules.put(schedule.getTemplateId(), schedule);
                    } else {
                        if (log.isInfoEnabled()) {
                            log.info("模板" + schedule.getTemplateName() + "(" + schedule.getTemplateId() + ")采集规则不变");
                        }
                    }

                    // Compares against oldOne, not the entry that may have just been replaced, so
                    // the remedy check still sees the previous rules.
                    if ((oldOne.isRemedyScheChanged(schedule)) || (oldOne.isActive() != schedule.isActive())) {
                        if (log.isInfoEnabled()) {
                            log.info("模板" + schedule.getTemplateName() + "(" + schedule.getTemplateId() + ")补召规则有变");
                        }
                        // For an active-to-inactive switch, this deletes the job; postSchedule
                        // then logs without scheduling anything and records the inactive template.
                        removeSchedule(oldOne);
                        postSchedule(schedule);
                    } else {
                        if (log.isInfoEnabled()) {
                            log.info("模板" + schedule.getTemplateName() + "(" + schedule.getTemplateId() + ")补召规则不变");
                        }
                    }
                } catch (Exception e) {
                    log.error("检查数据库补召规则变化服务出错,模板Id:" + schedule.getTemplateId() + "," + e);
                }
            }
        } catch (Exception e) {
            log.error("检查数据库补召规则变化服务出错," + e);
        }
    }

    /**
     * Returns null when there is no scheduler, so profile() reports "not started" instead of
     * failing.
     */
    public Trigger getTrigger(String name, String group) throws SchedulerException {
        if (this.sched != null) {
            return this.sched.getTrigger(name, group);
        }
        return null;
    }

    public JobDetail getJobDetail(String name, String group) throws SchedulerException {
        if (this.sched != null) {
            return this.sched.getJobDetail(name, group);
        }
        return null;
    }

    public BaseSchedule getSchedule(Integer templateId) {
        return this.currSchedules.get(templateId);
    }

    /**
     * Returns the live map, not a copy, so changes made by callers alter what the monitor diffs
     * against.
     */
    public Map<Integer, BaseSchedule> getCurrSchedules() {
        return this.currSchedules;
    }

    public int getHistoryKeepDays() {
        return this.historyKeepDays;
    }

    public void setHistoryKeepDays(int historyKeepDays) {
        this.historyKeepDays = historyKeepDays;
    }

    public void setDotCardDao(DotCardDao dotCardDao) {
        this.dotCardDao = dotCardDao;
    }

    public void setScheduleMonitorCronExpression(String scheduleMonitorCronExpression) {
        this.scheduleMonitorCronExpression = scheduleMonitorCronExpression;
    }

    /**
     * Prints one status line for each of the five fixed jobs, in a fixed order. The first
     * exception stops the remaining lines and prints one error line instead.
     */
    public void profile(PrintStream out) {
        try {
            Trigger trigger = getTrigger(ScheduleMonitorJobName, "DEFAULT");
            if (trigger == null)
                out.println("补召规则变更监视任务:" + ScheduleMonitorJobName + "未启动");
            else {
                out.println("补召规则变更监视任务,启动:" + Utils.format(trigger.getStartTime(), Utils.Sdf_D19)
                        + ",上次执行在:" + Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)
                        + ",下次执行时间:" + Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
            }
            trigger = getTrigger(dotTapKeeperJobName, "DEFAULT");
            if (trigger == null)
                out.println("业务前置状态监视任务:" + dotTapKeeperJobName + "未启动");
            else {
                out.println("业务前置状态监视任务,启动:" + Utils.format(trigger.getStartTime(), Utils.Sdf_D19)
                        + ",上次执行在:" + Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)
                        + ",下次执行时间:" + Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
            }
            trigger = getTrigger(remedyKeeperJobName, "DEFAULT");
            if (trigger == null)
                out.println("补召指令控制发送任务:" + remedyKeeperJobName + "未启动");
            else {
                out.println("补召指令控制发送任务,启动:" + Utils.format(trigger.getStartTime(), Utils.Sdf_D19)
                        + ",上次执行在:" + Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)
                        + ",下次执行时间:" + Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
            }
            trigger = getTrigger(dotCardRptJobName, "DEFAULT");
            if (trigger == null)
                out.println("打点表统计任务:" + dotCardRptJobName + "未启动");
            else {
                out.println("打点表统计任务,启动:" + Utils.format(trigger.getStartTime(), Utils.Sdf_D19)
                        + ",上次执行在:" + Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)
                        + ",下次执行时间:" + Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
            }
            trigger = getTrigger(dotCardInitJobName, "DEFAULT");
            if (trigger == null)
                out.println("打点表初始化任务:" + dotCardInitJobName + "未启动");
            else {
                out.println("打点表初始化任务,启动:" + Utils.format(trigger.getStartTime(), Utils.Sdf_D19)
                        + ",上次执行在:" + Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)
                        + ",下次执行时间:" + Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
            }
        } catch (Exception e) {
            out.println("无法浏览," + e);
        }
    }

    public void setDotTapKeeperCronExpression(String dotTapKeeperCronExpression) {
        this.dotTapKeeperCronExpression = dotTapKeeperCronExpression;
    }

    public void setRemedyKeeperCronExpression(String remedyKeeperCronExpression) {
        this.remedyKeeperCronExpression = remedyKeeperCronExpression;
    }

	public String getDotCardRptCronExpression() {
		return dotCardRptCronExpression;
	}

	public void setDotCardRptCronExpression(String dotCardRptCronExpression) {
		this.dotCardRptCronExpression = dotCardRptCronExpression;
	}

	public void setDotCardInitCronExpression(String dotCardInitCronExpression) {
		this.dotCardInitCronExpression = dotCardInitCronExpression;
	}
    
}
