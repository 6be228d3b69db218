/*
 * Runs the service's Quartz jobs, either through the scheduler with RunningService.fire or
 * directly with RunningService.run at a chosen fire time. It checks their effect on dot cards,
 * schedules, triggers and the TJ_LDBZTJ table. The tests cover the scan at 00:10, restarting
 * ScheduleManager, template 2's window schedule and cron, and the schedule watch picking up an
 * inserted template 4 and its changes. They also cover the daily report dropping cards older than
 * the kept days, and the card build that reloads terminals. Some tests add shared database rows,
 * such as template 4 and terminal Z0011, which stay for the other test classes.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.job.RemedyScanner;
import cn.torronix.epcms.remedy.job.ScheduleMonitor;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.WindowSchedule;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;

/** The periodic scan, schedule watch, daily report, next day's cards and window schedules. */
public class ScheduleJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	@Test
	public void scanAfterMidnightQueuesYesterdaysEmptyPoint() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 10);
		// Runs the scan as if fired at 00:10 today.
		RunningService.run("3_SCAN", new RemedyScanner(), c.getTime());
		// template 3's only point is 23:50 and its rule 20 minutes: yesterday's card is scanned
		assertEquals(1, RunningService.card(3, RunningService.daysFromToday(-1)).getTaskDot("91010001").getRemedy(0));
		// Today's card is left alone, since its 23:50 point is still ahead.
		assertEquals(0, RunningService.card(3, new Date()).getTaskDot("91010001").getRemedy(0));
	}

	@Test
	public void restartedSchedulerKeepsTheTemplatesScans() throws Exception {
		// Stopping and starting the scheduler again must register each template's scan job again;
		// this is checked here for template 1.
		ScheduleManager.getInstance().stop();
		ScheduleManager.getInstance().start();
		assertNotNull(ScheduleManager.getInstance().getJobDetail("1_SCAN", "DEFAULT"));
	}

	@Test
	public void windowTemplateLoadsAsWindowSchedule() throws Exception {
		BaseSchedule schedule = ScheduleManager.getInstance().getSchedule(2);
		assertTrue(schedule instanceof WindowSchedule);
		assertEquals(1, ((WindowSchedule) schedule).getBack());
		CronTrigger trigger = (CronTrigger) ScheduleManager.getInstance().getTrigger("2_SCAN", "DEFAULT");
		// Template 4 below shows the mapping: bzjzsj sets the starting minute and bzjg the step.
		// Here template 2's bzjzsj=10 and bzjg=1 with hourly points give minute 10 of every hour.
		assertEquals("0 10 0/1 * * ?", trigger.getCronExpression());
	}

	@Test
	public void scheduleMonitorPicksUpNewAndChangedTemplates() throws Exception {
		try (Connection c = RunningService.db(); Statement st = c.createStatement()) {
			// Template 4 starts as a timed rule with 15-minute points; the watch must build
			// today's card for it and a 4_SCAN job.
			st.execute("insert into mb_zdrw values (4,'新模板',2,0,2,15,'45','33101')");
			RunningService.fire("scheduleMonitor");
			RunningService.await(() -> RunningService.card(4, new Date()) != null
					&& ScheduleManager.getInstance().getJobDetail("4_SCAN", "DEFAULT") != null);
			// Switching to a window rule replaces the schedule's class and reschedules 4_SCAN to
			// start at minute 5 and repeat every 15 minutes.
			st.execute("update mb_zdrw set bzcl='bzjg=15;bzsjfw=30;bzjzsj=5;bztqsj=1;qdbz=true' where mbid=4");
			RunningService.fire("scheduleMonitor");
			RunningService.await(() -> ScheduleManager.getInstance().getSchedule(4) instanceof WindowSchedule);
			RunningService.await(() -> "0 5/15 * * * ?".equals(
					((CronTrigger) ScheduleManager.getInstance().getTrigger("4_SCAN", "DEFAULT")).getCronExpression()));

			// the gather rule alone changes: the new schedule is in force, a tap at 12:30 lands on
			// point 26 of 48, and the next run keeps the card
			st.execute("update mb_zdrw set cyjgsj=30 where mbid=4");
			// Runs the watch directly, so the new gather rule is applied before the next
			// assertion.
			RunningService.run("scheduleMonitor", new ScheduleMonitor(), new Date());
			// 30-minute points give 24 × 2 = 48 points a day.
			assertEquals(48, ScheduleManager.getInstance().getSchedule(4).getDotLen());
			DotCard card = RunningService.card(4, new Date());
			try (Socket fe = new Socket("localhost", RunningService.DOT_TAP_PORT)) {
				fe.getOutputStream().write(
						RunningService.frame((short) 0x00FF, RunningService.tap("91010002", "4", "104", "1230", 0)));
				// 12:30 is 750 minutes, and 750 / 30 = 25, so index 25 (the 26th point) must be
				// set.
				RunningService.await(() -> card.getTaskDot("91010002").isNormal(25));
			}
			RunningService.awaitFrontEnds(0);
			// A second run with nothing changed keeps the same card object, along with the dot
			// just recorded.
			RunningService.run("scheduleMonitor", new ScheduleMonitor(), new Date());
			assertSame(card, RunningService.card(4, new Date()));
		}
	}

	@Test
	public void dailyReportSavesYesterdayAndDropsExpiredCards() throws Exception {
		Date expired = RunningService.daysFromToday(-5);
		// Builds a card for five days back, older than the kept days, which the report job must
		// drop.
		DotCardManager.getInstance().initDotCard(ScheduleManager.getInstance().getSchedule(1), expired, "91", true);
		assertNotNull(RunningService.card(1, expired));
		RunningService.fire("dotCardRpt");
		RunningService.await(() -> RunningService.card(1, expired) == null);
		try (Connection c = RunningService.db(); Statement st = c.createStatement()) {
			RunningService.await(() -> {
				try (ResultSet rs = st.executeQuery("select ZDZS, YCDS from TJ_LDBZTJ where MBID=1 and DWDM='33401'"
						+ " and TJRQ=date_sub(curdate(), interval 1 day)")) {
					// Yesterday's row must show 2 terminals and 2 × 96 = 192 expected points.
					return rs.next() && rs.getInt(1) == 2 && rs.getInt(2) == 192;
				}
			});
		}
		assertNotNull("kept days stay", RunningService.card(1, RunningService.daysFromToday(-2)));
	}

	@Test
	public void dotCardInitReloadsTerminalsAndBuildsTomorrowsCards() throws Exception {
		try (Connection c = RunningService.db(); Statement st = c.createStatement()) {
			// Terminal 91010011 with template 1 is added to the database alone; the service sees
			// it only after dotCardInit reloads the terminals.
			st.execute("insert into ZC_ZDZC values ('Z0011','33401','91010011','05','GPRS')");
			st.execute("insert into RW_ZDRW values ('Z0011',1,101)");
		}
		RunningService.fire("dotCardInit");
		RunningService.await(() -> {
			DotCard tomorrow = RunningService.card(1, RunningService.daysFromToday(1));
			return tomorrow != null && tomorrow.getTaskDot("91010011") != null;
		});
		assertNotNull(RunningService.region().getRtu("91010011"));
	}
}
