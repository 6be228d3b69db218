/*
 * Sends single lines to the monitor port through RunningService.monitor, which shuts its output
 * after the line and reads until the service closes the socket. The tests cover console commands
 * relayed over the port, help, and the hello banner. They then cover scan, import and remove, each
 * with the argument checks it reports.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

/** The monitor port's commands and their argument checks. */
public class MonitorTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	/**
	 * Formats today plus the given number of days as an eight-digit day, to which scan appends
	 * hhmm.
	 */
	private static String day(int days) {
		return Utils.Sdf_D8.format(RunningService.daysFromToday(days));
	}

	@Test
	public void answersCommandsHelpAndBanner() throws Exception {
		assertTrue(RunningService.monitor("list -r -q 91").contains("逻辑地址:91010001"));
		assertTrue(RunningService.monitor("help").contains("<4>scan用法"));
		assertEquals("漏点补召服务远程监视服务", RunningService.monitor("hello").trim());
	}

	@Test
	public void scanCountsMissingPoints() throws Exception {
		// Three points on each of two template 1 terminals with no data gives 3 × 2 = 6 missing
		// points.
		String y = day(-1);
		// 02:00, 02:15, 02:30 of yesterday for two terminals
		assertTrue(RunningService.monitor("scan 91 1 " + y + "0200 " + y + "0230").contains("完成扫描,漏点数:6"));
		// 02:15 is 135 minutes, and 135 / 15 = 9, so point 9 has had its remedy count raised to 1
		// by the scan.
		assertEquals(1, RunningService.card(1, RunningService.daysFromToday(-1))
				.getTaskDot("91010002").getRemedy(9));
		// scan needs a region, a template and both times; one time is too few.
		assertTrue(RunningService.monitor("scan 91 1 " + y + "0200").contains("命令参数不正确"));
		assertTrue(RunningService.monitor("scan 77 1 " + y + "0200 " + y + "0230").contains("地市码:77"));
		assertTrue(RunningService.monitor("scan 91 x " + y + "0200 " + y + "0230").contains("模板Id:x"));
		assertTrue(RunningService.monitor("scan 91 99 " + y + "0200 " + y + "0230").contains("任务模板不存在"));
		assertTrue(RunningService.monitor("scan 91 1 " + y + "02xx " + y + "0230").contains("起至时间参数不正确"));
		assertTrue(RunningService.monitor("scan 91 1 " + y + "0230 " + y + "0200").contains("开始时间不能大于结束时间"));
		// The range may not cross midnight; here it runs from 23:00 yesterday to 00:00 today.
		assertTrue(RunningService.monitor("scan 91 1 " + y + "2300 " + day(0) + "0000").contains("只允许手动补召同一天内数据"));
		// An end time later than now is rejected.
		assertTrue(RunningService.monitor("scan 91 1 " + day(1) + "0000 " + day(1) + "0100").contains("结束时间不能大于当前时间"));
	}

	@Test
	public void importAndRemoveOldDays() throws Exception {
		String old = day(-10);
		// Import of a day ten days back only starts the load, so the test waits for the key 1_
		// plus that day to appear.
		assertTrue(RunningService.monitor("import 91 " + old).contains("启动加载" + old));
		RunningService.await(() -> RunningService.region().getDotCard("1_" + old) != null);
		assertTrue(RunningService.monitor("remove 91 " + old).contains("删除历史打点表,key：1_" + old));
		assertNull(RunningService.region().getDotCard("1_" + old));

		// Two days back is still one of the kept days, so import and remove are both refused and
		// that card stays.
		assertTrue(RunningService.monitor("import 91 " + day(-2)).contains("指定日期须早于:" + day(-2)));
		assertTrue(RunningService.monitor("remove 91 " + day(-2)).contains("指定日期须早于"));
		assertNotNull(RunningService.region().getDotCard("1_" + day(-2)));
		assertTrue(RunningService.monitor("import 77 " + old).contains("地市码不正确:77"));
		assertTrue(RunningService.monitor("remove 91 2026x").contains("时间参数不正确"));
		assertTrue(RunningService.monitor("import 91").contains("命令参数不正确"));
	}
}
