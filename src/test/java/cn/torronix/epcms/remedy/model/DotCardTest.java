/*
 * Unit tests on the model that need no running service, apart from one setting on DotCardManager's
 * singleton. TaskDot keeps a state and a remedy count for each point in one byte. DotCard is built
 * per region from a schedule, and merges an earlier card's dots into a rebuilt one. It scans given
 * points for empty dots of running terminals, groups those dots into read requests by task number,
 * and writes itself to and reads itself back from a byte stream.
 */
package cn.torronix.epcms.remedy.model;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.Subpart;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** TaskDot's state and remedy bits; DotCard's merge, scan and codec. */
public class DotCardTest {

	@Test
	public void stateAndRemedyCountShareOneByte() {
		// Terminal Z1 with task number 101 and 4 points.
		TaskDot dot = new TaskDot("Z1", "91000001", 101, 4);
		// With a count, setDot sets both parts: point 0 becomes normal with a remedy count of 2.
		dot.setDot(0, (byte) 2, TaskDot.DOT_NORMAL);
		assertTrue(dot.isNormal(0));
		assertEquals(2, dot.getRemedy(0));
		dot.addRemedy(0);
		assertTrue(dot.isNormal(0));
		assertEquals(3, dot.getRemedy(0));
		// Setting only the state keeps the count at 3.
		dot.setDot(0, TaskDot.DOT_REMEDY);
		assertTrue(dot.isRemedy(0));
		assertEquals(3, dot.getRemedy(0));
		// State 7 is not one of the named states, and the getters take it as remedy.
		dot.setDot(1, (byte) 1, (byte) 7);
		assertTrue("state above 2 is taken as remedy", dot.isRemedy(1));
		assertTrue(dot.isNull(2));
		// Arrived counts go by state: no normal points, and two remedy points (0 and 1).
		// getRemedyNbr sums the counts, 3 + 1 = 4.
		assertEquals(0, dot.getDotArrived());
		assertEquals(2, dot.getRemedyArrived());
		assertEquals(4, dot.getRemedyNbr());
	}

	/**
	 * A running terminal on template 1; Z3 has task number 102 and the others 101, so a scan
	 * yields two task-number groups.
	 */
	private static Rtu rtu(String zdjh, String rtua, long lastComm) {
		Rtu rtu = new Rtu(zdjh, rtua, "33401", Rtu.ZT_RUN, "GPRS", lastComm);
		rtu.putRtuTask(new RtuTask(zdjh, 1, zdjh.equals("Z3") ? 102 : 101));
		return rtu;
	}

	/**
	 * A region with three terminals; the third one's last contact time is passed in, so 0 makes it
	 * long silent.
	 */
	private static Subpart region(long lastComm3) {
		Map<String, Rtu> rtus = new HashMap<String, Rtu>();
		long now = System.currentTimeMillis();
		rtus.put("91000001", rtu("Z1", "91000001", now));
		rtus.put("91000002", rtu("Z2", "91000002", now));
		rtus.put("91000003", rtu("Z3", "91000003", lastComm3));
		Subpart region = new Subpart("33401", "杭州", "91");
		region.setRtus(rtus);
		return region;
	}

	/**
	 * Template 1 with 15-minute points and rule 30, giving 24 × 4 = 96 points a day.
	 */
	private static TimingSchedule quarterHours() throws Exception {
		TimingSchedule s = new TimingSchedule();
		s.setTemplateId(1);
		s.setGthBaseType(2);
		s.setGthIntervalType(2);
		s.setGthInterval(15);
		s.initSchedule("30");
		return s;
	}

	@Test
	public void rebuildingACardKeepsRecordedDots() throws Exception {
		Subpart region = region(System.currentTimeMillis());
		Date day = new Date();
		DotCard card = region.initDotCard(quarterHours(), day);
		card.setDot("91000001", 3, TaskDot.DOT_REMEDY, day);
		card.getTaskDot("91000001").addRemedy(3);
		card.setDot("91000002", 4, TaskDot.DOT_NORMAL, day);
		// initDotCard for the same day builds a new card and carries over the states and counts
		// already recorded.
		DotCard rebuilt = region.initDotCard(quarterHours(), day);
		assertNotSame(card, rebuilt);
		assertTrue(rebuilt.getTaskDot("91000001").isRemedy(3));
		assertEquals(1, rebuilt.getTaskDot("91000001").getRemedy(3));
		assertTrue(rebuilt.getTaskDot("91000002").isNormal(4));

		// a set point is not overwritten, and another number of points is not merged
		TaskDot old = new TaskDot("Z2", "91000002", 101, 96);
		// Point 4 is already normal in the rebuilt card, so the old remedy state there is ignored;
		// point 5 was empty and takes it.
		old.setDot(4, (byte) 0, TaskDot.DOT_REMEDY);
		old.setDot(5, (byte) 0, TaskDot.DOT_REMEDY);
		rebuilt.mergeTaskDot(old);
		assertTrue(rebuilt.getTaskDot("91000002").isNormal(4));
		assertTrue(rebuilt.getTaskDot("91000002").isRemedy(5));
		// A 24-point dot does not match the rebuilt card's 96 points and is skipped.
		TaskDot shorter = new TaskDot("Z2", "91000002", 101, 24);
		shorter.setDot(6, TaskDot.DOT_NORMAL);
		rebuilt.mergeTaskDot(shorter);
		assertTrue(rebuilt.getTaskDot("91000002").isNull(6));
		// A terminal that the rebuilt card lacks is not added by a merge.
		rebuilt.mergeTaskDot(new TaskDot("Z9", "91000009", 101, 96));
		assertNull(rebuilt.getTaskDot("91000009"));
	}

	@Test
	public void scanQueuesEmptyPointsOfRunningTerminalsByTaskNumber() throws Exception {
		// Terminals silent longer than seven days are left out of scans.
		DotCardManager.getInstance().setRtuComHealthDaysValue(7);
		Subpart region = region(System.currentTimeMillis());
		TimingSchedule schedule = quarterHours();
		DotCard card = region.initDotCard(schedule, new Date());
		card.setDot("91000002", 1, TaskDot.DOT_NORMAL, new Date());
		// Scans points 1 and 2 into one table each; point 1 has Z1 and Z3 empty because Z2 is set,
		// and point 2 has all three.
		List<ScannedTable> tables = card.scan(new int[] { 1, 2 }, schedule.getGatherTimes());
		assertEquals(2, tables.size());
		assertEquals(2, tables.get(0).getTaskDots().size());
		assertEquals(3, tables.get(1).getTaskDots().size());
		assertEquals(1, card.getTaskDot("91000001").getRemedy(1));
		assertEquals(0, card.getTaskDot("91000002").getRemedy(1));
		// The scan records the minutes of the points it scanned: 15 and 30.
		assertArrayEquals(new int[] { 15, 30 }, card.getLastScaned());

		// Point 2's three dots merge into one request per task number: 101 for Z1 and Z2, and 102
		// for Z3.
		List<FaalReadTaskDataRequest> requests = tables.get(1).merge();
		assertEquals(2, requests.size());
		for (FaalReadTaskDataRequest req : requests) {
			// Each request starts at the point's time, the day plus 30 minutes, and reads a single
			// point.
			assertEquals(new Date(card.getTheDay() + 30 * 60000), req.getStartTime());
			assertEquals(1, req.getCount());
			assertEquals(req.getTaskNum().equals("101") ? 2 : 1, req.getRtuIds().size());
			assertEquals(req.getRtuIds().size(), req.getCmdIds().size());
		}

		// a terminal silent for longer than the health days is left out
		DotCard stale = region(0).initDotCard(schedule, new Date());
		// region(0) puts Z3's last contact at the epoch, so point 2 queues only Z1 and Z2, and
		// Z3's count stays 0.
		assertEquals(2, stale.scan(new int[] { 2 }, schedule.getGatherTimes()).get(0).getTaskDots().size());
		assertEquals(0, stale.getTaskDot("91000003").getRemedy(2));
	}

	@Test
	public void cardWrittenAndReadBackHoldsDayTemplateAndPoints() throws Exception {
		// A card with a fixed day in milliseconds, template 7 and 24 points.
		DotCard card = new DotCard();
		card.setTheDay(1700000000000L);
		card.setTemplateId(7);
		card.setDotLen(24);
		TaskDot dot = new TaskDot("Z0001", "91000001", 101, 24);
		dot.setDot(3, (byte) 2, TaskDot.DOT_REMEDY);
		dot.setDot(23, TaskDot.DOT_NORMAL);
		card.putTaskDot(dot);
		TaskDot other = new TaskDot("Z0002", "91000002", 101, 24);
		other.setDot(5, TaskDot.DOT_NORMAL);
		card.putTaskDot(other);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.encode(out);

		// read from a stream that hands out at most three bytes a call, as a socket may
		DotCard read = new DotCard();
		// The stream caps each read at three bytes, so decode has to keep reading until each field
		// is complete. The decoded dots are keyed by terminal number, such as Z0001.
		read.decode(new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		});
		assertEquals(1700000000000L, read.getTheDay());
		assertEquals(Integer.valueOf(7), read.getTemplateId());
		assertEquals(24, read.getDotLen());
		assertEquals(2, read.getTaskDots().size());
		assertTrue(read.getTaskDots().get("Z0002").isNormal(5));
		TaskDot readDot = read.getTaskDots().get("Z0001");
		assertTrue(readDot.isRemedy(3));
		assertEquals(2, readDot.getRemedy(3));
		assertTrue(readDot.isNormal(23));
		// Only point 23 counts as arrived normally, because point 3 is remedy.
		assertEquals(1, readDot.getDotArrived());
	}
}
