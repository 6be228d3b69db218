/*
 * Tests how the two BaseSchedule subclasses turn gather settings and a rule string into gather
 * points, cron expressions, an active flag, change checks and scan ranges. Each case builds a
 * schedule through the helper below. The helper runs the setters before initSchedule, so
 * initSchedule works from the gather settings. Refused settings show up as an exception from
 * initSchedule. Scan ranges are read back as arrays of gather-point indices, with yesterday's
 * points kept apart in the pre-range.
 */
package cn.torronix.epcms.remedy.model;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** TimingSchedule and WindowSchedule: gather times, cron, scan ranges and initSchedule's errors. */
public class ScheduleRulesTest {

	/**
	 * Sets the four gather fields and then calls initSchedule. The generic return gives callers
	 * the subclass type, so they can call getMinutes or getScanRange without a cast. In these
	 * tests type 2 is minutes, 3 is hours and 4 is days.
	 */
	private static <T extends BaseSchedule> T schedule(T s, int baseType, int base, int intervalType, int interval,
			String bzcl) throws Exception {
		s.setTemplateName("t");
		s.setGthBaseType(baseType);
		s.setGthBase(base);
		s.setGthIntervalType(intervalType);
		s.setGthInterval(interval);
		s.initSchedule(bzcl);
		return s;
	}

	/**
	 * Builds a time on one fixed day in local time, where only hour and minute vary. Seconds are
	 * zeroed, but the milliseconds field keeps its value from the current clock.
	 */
	private static Date at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 10, hour, minute, 0);
		return c.getTime();
	}

	/**
	 * fail throws an AssertionError, which is not an Exception. So an accepted setting escapes the
	 * catch and fails the test, while any exception from initSchedule passes.
	 */
	private static void assertFails(BaseSchedule s, int baseType, int base, int intervalType, int interval) {
		try {
			schedule(s, baseType, base, intervalType, interval, "30");
			fail("accepted " + baseType + "/" + base + "/" + intervalType + "/" + interval);
		} catch (Exception expected) {
		}
	}

	@Test
	public void gatherTimesOfEachIntervalUnit() throws Exception {
		// A 15-minute interval gives 1440/15 = 96 points a day. Point i sits at base + 15*i
		// minutes: index 1 is 5 + 15 = 20 and index 95 is 5 + 1425 = 1430.
		TimingSchedule minutes = schedule(new TimingSchedule(), 2, 5, 2, 15, "30");
		assertEquals(96, minutes.getDotLen());
		assertEquals(20, minutes.getGatherTimes()[1]);
		assertEquals(1430, minutes.getGatherTimes()[95]);
		// A 2-hour interval from minute 30 gives 30, 150, 270 and so on; only the first three are
		// compared.
		assertArrayEquals(new int[] { 30, 150, 270 },
				java.util.Arrays.copyOf(schedule(new TimingSchedule(), 2, 30, 3, 2, "30").getGatherTimes(), 3));
		// An hour base of 2 with a one-day interval gives a single point at 2*60 = 120 minutes;
		// WindowSchedule accepts a null rule.
		assertArrayEquals(new int[] { 120 }, schedule(new WindowSchedule(), 3, 2, 4, 1, null).getGatherTimes());
		// (125 - 5) / 15 = 8 exactly; 126 lies between points, so it maps to -1.
		assertEquals(8, minutes.timeToIndex(125));
		assertEquals(-1, minutes.timeToIndex(126));
	}

	@Test
	public void badGatherSettingsAreRefused() {
		// Every bad setting is tried on both subclasses.
		for (BaseSchedule s : new BaseSchedule[] { new TimingSchedule(), new WindowSchedule() }) {
			assertFails(s, 2, 0, 2, 7); // 7 does not divide a day
			assertFails(s, 3, 0, 2, 15); // hour base with minute interval
			assertFails(s, 2, 15, 2, 15); // base not below interval
			assertFails(s, 2, 0, 3, 5); // 5 hours do not divide a day
			assertFails(s, 4, 0, 3, 1); // day base with hour interval
			assertFails(s, 3, 2, 3, 2); // hour base not below interval
			assertFails(s, 2, 60, 3, 1); // minute base of an hour interval past 59
			assertFails(s, 2, 0, 4, 2); // several days a point
			assertFails(s, 2, 0, 5, 1); // unit not implemented
		}
	}

	@Test
	public void timingRuleAddsUpOffsetsAndScansAcrossMidnight() throws Exception {
		// Offsets in the rule add up, so "30,60" gives 30 and 30 + 60 = 90 minutes back.
		TimingSchedule s = schedule(new TimingSchedule(), 2, 0, 2, 15, "30,60");
		assertArrayEquals(new int[] { 30, 90 }, s.getMinutes());
		assertEquals("0 0/1 * * * ?", s.getQuartzCronExpression());
		assertTrue(s.isActive());
		// at 01:00: 00:30 today and 23:30 yesterday
		ScanningRange r = s.getScanRange(at(1, 0));
		// 60 - 30 = 30, which is index 30/15 = 2. 60 - 90 = -30 wraps to 1410 on the previous day,
		// which is index 94.
		assertArrayEquals(new int[] { 2 }, r.getRange());
		assertArrayEquals(new int[] { 94 }, r.getPreRange());
		assertTrue(r.isTwoRange());
		// at 01:07 no offset lands on a point
		r = s.getScanRange(at(1, 7));
		// 67 - 30 = 37 and 67 - 90 wraps to 1417; neither is a multiple of 15.
		assertNull(r.getRange());
		assertNull(r.getPreRange());

		// A blank rule gives an inactive schedule rather than an exception.
		assertFalse(schedule(new TimingSchedule(), 2, 0, 2, 15, " ").isActive());
		// Spaces after commas don't count as a change, but repeated offsets, or a schedule of the
		// other class, do.
		assertFalse(s.isRemedyScheChanged(schedule(new TimingSchedule(), 2, 0, 2, 15, "30, 60")));
		assertTrue(s.isRemedyScheChanged(schedule(new TimingSchedule(), 2, 0, 2, 15, "30,30")));
		assertTrue(s.isRemedyScheChanged(schedule(new WindowSchedule(), 2, 0, 2, 15, null)));
	}

	@Test
	public void windowRuleCronAndErrors() throws Exception {
		String rule = "bzjg=1;bzsjfw=60;bzjzsj=10;bztqsj=1;qdbz=true";
		WindowSchedule hourly = schedule(new WindowSchedule(), 2, 0, 3, 1, rule);
		assertTrue(hourly.isActive());
		// The hourly cron fires at the minute the bzjzsj value gives, here 10.
		assertEquals("0 10 0/1 * * ?", hourly.getQuartzCronExpression());
		assertEquals("0 10/1 * * * ?", schedule(new WindowSchedule(), 2, 0, 2, 15, rule).getQuartzCronExpression());
		// With a daily interval, bzjzsj=90 splits into hour 1 and minute 30.
		assertEquals("0 30 1 1/1 * ?", schedule(new WindowSchedule(), 2, 0, 4, 1,
				"bzjg=1;bzsjfw=60;bzjzsj=90;bztqsj=1;qdbz=true").getQuartzCronExpression());

		// A missing bztqsj key leaves the rule inactive instead of failing.
		assertFalse(schedule(new WindowSchedule(), 2, 0, 3, 1, "bzjg=1;bzsjfw=60;bzjzsj=10;qdbz=true").isActive());
		// An unknown key in place of qdbz also leaves the rule inactive.
		assertFalse(schedule(new WindowSchedule(), 2, 0, 3, 1, "bzjg=1;bzsjfw=60;bzjzsj=10;bztqsj=1;xx=true").isActive());
		assertFalse(schedule(new WindowSchedule(), 2, 0, 3, 1, rule.replace("true", "false")).isActive());
		try {
			schedule(new WindowSchedule(), 2, 0, 3, 1, rule.replace("bzjzsj=10", "bzjzsj=60"));
			fail("an hourly cron takes a minute below 60");
		} catch (Exception expected) {
		}
		// With the same rule, a different gather interval doesn't count as a change.
		assertFalse(hourly.isRemedyScheChanged(schedule(new WindowSchedule(), 2, 0, 2, 15, rule)));
		assertTrue(hourly.isRemedyScheChanged(schedule(new WindowSchedule(), 2, 0, 3, 1, rule.replace("bztqsj=1", "bztqsj=2"))));
		assertTrue(hourly.isRemedyScheChanged(schedule(new TimingSchedule(), 2, 0, 3, 1, "30")));
	}

	@Test
	public void windowScanRanges() throws Exception {
		String rule = "bzjg=15;bzsjfw=60;bzjzsj=10;bztqsj=1;qdbz=true";
		// Hourly points at minute 0 have indices equal to the hour of the day.
		WindowSchedule hourly = schedule(new WindowSchedule(), 2, 0, 3, 1, rule);
		// at 10:10, one hour and ten minutes back: [09:00, 10:00]
		ScanningRange r = hourly.getScanRange(at(10, 10));
		assertFalse(r.isTwoRange());
		assertArrayEquals(new int[] { 9, 10 }, r.getRange());

		// at 00:40 on 15-minute points: [23:30, 00:30] across midnight
		r = schedule(new WindowSchedule(), 2, 0, 2, 15, rule).getScanRange(at(0, 40));
		// 00:40 less 10 minutes is 00:30, index 2; one hour earlier is 23:30 yesterday, index 94.
		assertTrue(r.isTwoRange());
		assertArrayEquals(new int[] { 94, 95 }, r.getPreRange());
		assertArrayEquals(new int[] { 0, 1, 2 }, r.getRange());
		// at 00:10: [23:00, 00:00], today's point at 00:00 included
		r = schedule(new WindowSchedule(), 2, 0, 2, 15, rule).getScanRange(at(0, 10));
		// The window ends exactly on today's index 0 and starts at 23:00, index 92, so both ends
		// are included.
		assertArrayEquals(new int[] { 92, 93, 94, 95 }, r.getPreRange());
		assertArrayEquals(new int[] { 0 }, r.getRange());
		// at 01:10 on hourly points at half past: [00:00, 01:00] holds 00:30 alone
		assertArrayEquals(new int[] { 0 }, schedule(new WindowSchedule(), 2, 30, 3, 1, rule).getScanRange(at(1, 10)).getRange());

		// A one-day interval has one point, so the only index is 0.
		assertArrayEquals(new int[] { 0 }, schedule(new WindowSchedule(), 2, 0, 4, 1, rule).getScanRange(at(3, 0)).getRange());
		// a range given in minutes of the day, both ends included
		assertArrayEquals(new int[] { 1, 2 }, schedule(new TimingSchedule(), 2, 0, 2, 15, "30").getScanRange(10, 30).getRange());
	}
}
