/*
 * Checks what the shared start loaded from the database: template 1's timed schedule, region 91
 * with its terminals and tasks, today's card and one from two days back, and the monitor port
 * answering.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.TimingSchedule;
import cn.torronix.epcms.remedy.service.ScheduleManager;
import cn.torronix.epcms.remedy.service.Subpart;

import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up loads schedules, regions, terminals, the kept days' cards and the stored dots. */
public class StartupTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	@Test
	public void startupLoadsTheDatabaseAndTheStoredDots() throws Exception {
		assertTrue(ScheduleManager.getInstance().getSchedule(1) instanceof TimingSchedule);
		Subpart region = RunningService.region();
		assertEquals("杭州", region.getName());
		assertNotNull(region.getRtu("91010010"));
		assertNotNull(region.getRtu("91010001").getRtuTask(1));

		DotCard today = RunningService.card(1, new Date());
		assertEquals(2, today.getTaskDots().size());
		// Z0001's datum stored for 00:00 today sets its point 0, while Z0002 has no datum.
		assertTrue(today.getTaskDot("91010001").isNormal(0));
		assertTrue(today.getTaskDot("91010002").isNull(0));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -2);
		assertNotNull("cards of the kept days", RunningService.card(1, c.getTime()));

		assertTrue(RunningService.monitor("list -t").contains("模板Id:1"));
	}
}
