/*
 * Builds the service at startup. It loads the Spring context, copies RemedyConf settings and the
 * DotCardDao bean into the ScheduleManager and DotCardManager singletons, posts each stored
 * schedule, then loads areas and their dot cards. After that it starts scheduling and registers
 * each listening service with the server. The managers are configured before any schedule is
 * posted or card built, and context and server stay in static fields for the console.
 */
package cn.torronix.epcms.remedy;

import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.server.RemedyServer;
import cn.torronix.epcms.remedy.server.Service;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ApplicationBridge {
	private static Logger log = Logger.getLogger(ApplicationBridge.class.getName());

	/**
	 * Public and static so the console can reach the server for "-s" once init has finished.
	 */
	public static ApplicationContext context;

	public static RemedyServer server;

	public static void init(String[] args) throws Exception {
		String[] path = { "classpath*:applicationContext-remedy.xml" };
		// classpath* collects every applicationContext-remedy.xml visible on the class path, not
		// just the first one.
		context = new ClassPathXmlApplicationContext(path);
		
		RemedyConf remedy = (RemedyConf) context.getBean("remedyConf");
		server = (RemedyServer) context.getBean("remedyServer");
		DotCardDao dotCardDao = (DotCardDao) context.getBean("dotCardDao");
		
		ScheduleManager.getInstance().setDotCardDao(dotCardDao);
		ScheduleManager.getInstance().setHistoryKeepDays(remedy.getHistoryKeepDays());
		ScheduleManager.getInstance().setDotCardRptCronExpression(remedy.getRptCronExpression());
		ScheduleManager.getInstance().setScheduleMonitorCronExpression(remedy.getScheduleMonitorCronExpression());
		ScheduleManager.getInstance().setDotTapKeeperCronExpression(remedy.getDotTapKeeperCronExpression());
		ScheduleManager.getInstance().setRemedyKeeperCronExpression(remedy.getRemedyKeeperCronExpression());
		ScheduleManager.getInstance().setDotCardInitCronExpression(remedy.getInitDotCardCronExpression());
				
		DotCardManager.getInstance().setDotCardDao(dotCardDao);
		DotCardManager.getInstance().setBpFaultCheckValue(remedy.getBpFaultCheckValue());
		DotCardManager.getInstance().setBpBusyingCheckValue(remedy.getBpBusyingCheckValue());
		DotCardManager.getInstance().setPauseValue(remedy.getPauseValue());
		DotCardManager.getInstance().setRtuComHealthDaysValue(remedy.getRtuComHealthDaysValue());
		DotCardManager.getInstance().setRequestCacheMax(remedy.getRequestCacheMax());
		
		//加载当前定义的补召信息
		List<BaseSchedule> schedules = dotCardDao.getTaskSchedules(null);
		for(BaseSchedule schedule : schedules){
			ScheduleManager.getInstance().postSchedule(schedule);
			log.info("完成模板Id "+schedule.getTemplateId() + " 补召规则配置");
		}
				
		//载入终端信息到内存
		DotCardManager.getInstance().initSubpart();
		
		//初始化今天及保留天数内各模板的打点表
		Date toDay = new Date();
		Calendar c = Calendar.getInstance();
		// Covers today plus historyKeepDays earlier days: with the default 2, i runs 0..2 for
		// today, yesterday and the day before. The calendar is reset to today on each pass, so the
		// offset does not accumulate.
		for (int i = 0; i < remedy.getHistoryKeepDays()+1; i++) {
			c.setTime(toDay);
			c.add(Calendar.DATE, -i);
			for(BaseSchedule schedule : schedules){
				DotCardManager.getInstance().initDotCard(schedule, c.getTime(),null,false);	
			}
		}
		
		// Scheduling starts only after the dot cards for every kept day and schedule have been
		// initialised.
		ScheduleManager.getInstance().start();
				
		//启动后台监听
		Set<Integer> keys = remedy.getServices().keySet();
		// The map keys are the ports, and each port gets its configured service.
		for (Integer port : keys) {
			Service service = remedy.getServices().get(port);
			server.addService(service, port);
		}
	}
}
