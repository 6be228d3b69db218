/*
 * Follows remedy requests from DotCardManager's queue to a connected front end, and tests the
 * pause that holds both sending and scans. One test connects to the dot-tap port, queues a
 * request, and fires remedyKeeper until the request comes back in a 0x00FF frame. The two pause
 * tests bring the pause about in two ways: by pushing the manager's tap counter past its
 * running-terminal count, or by calling keep while no taps arrive. They then show dotTapKeeper, or
 * a later tap, lifting the pause. The pause lives in the shared singleton, and both of those tests
 * end with it cleared.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.job.RemedyKeeper;
import cn.torronix.epcms.remedy.job.RemedyScanner;
import cn.torronix.epcms.remedy.service.DotCardManager;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Remedy sending and the front-end watch. */
public class RemedySendingTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	/**
	 * Builds a read request for Z0001 starting now; the task number tells each test's request
	 * apart.
	 */
	private static FaalReadTaskDataRequest request(String taskNum) {
		FaalReadTaskDataRequest req = new FaalReadTaskDataRequest();
		req.setStartTime(new Date());
		req.setTaskNum(taskNum);
		req.setRtuIds(Collections.singletonList("Z0001"));
		return req;
	}

	/**
	 * Reads the queued-request count from the service-state output, and fails if that line is
	 * missing.
	 */
	private static int queued() throws Exception {
		Matcher m = Pattern.compile("待发补召命令数目:(\\d+)").matcher(RunningService.console("list -s"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void queuedRequestReachesConnectedFrontEnd() throws Exception {
		try (Socket fe = new Socket("localhost", RunningService.DOT_TAP_PORT)) {
			fe.setSoTimeout(20000);
			// Waits until the service has registered this socket before queueing, so that a front
			// end is there to send to.
			RunningService.awaitFrontEnds(1);
			DotCardManager.getInstance().putRequest(Collections.singletonList(request("913")));
			DataInputStream in = new DataInputStream(new BufferedInputStream(fe.getInputStream()));
			Object got = null;
			// Frames other than the wanted request come back as their command and are skipped;
			// each round fires the keeper again, for up to 200 reads.
			for (int i = 0; i < 200 && !(got instanceof FaalReadTaskDataRequest
					&& "913".equals(((FaalReadTaskDataRequest) got).getTaskNum())); i++) {
				RunningService.fire("remedyKeeper");
				got = RunningService.readFrame(in);
			}
			assertEquals(Collections.singletonList("Z0001"), ((FaalReadTaskDataRequest) got).getRtuIds());
		}
		RunningService.awaitFrontEnds(0);
	}

	@Test
	public void busyFrontEndPausesScansAndSendingUntilTheWatchClearsIt() throws Exception {
		DotCardManager manager = DotCardManager.getInstance();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 10);
		// template 3's point of 23:50 the day before, scanned at 00:10
		try (Socket fe = new Socket("localhost", RunningService.DOT_TAP_PORT)) {
			RunningService.awaitFrontEnds(1);
			assertFalse(manager.isPausing());
			// more taps in the period than running terminals: busy
			for (long i = manager.getRtuHealthNbr(); i >= 0; i--) {
				manager.dotTapNbrIncrement();
			}
			assertTrue(manager.isPausing());
			manager.putRequest(Collections.singletonList(request("914")));
			int before = queued();
			// The keeper runs directly rather than through the scheduler, so its effect can be
			// checked at once.
			new RemedyKeeper().execute(null);
			assertEquals("sending holds", before, queued());
			// The fire time is yesterday at 00:10, so the scan looks at the card of two days back;
			// while paused, its 23:50 point gets no remedy.
			RunningService.run("3_SCAN", new RemedyScanner(), c.getTime());
			assertEquals("scan skipped", 0, RunningService.card(3, RunningService.daysFromToday(-2)).getTaskDot("91010001").getRemedy(0));

			// Fires dotTapKeeper up to 40 times, 100 ms apart, until the pause clears.
			for (int i = 0; i < 40 && manager.isPausing(); i++) {
				RunningService.fire("dotTapKeeper");
				Thread.sleep(100);
			}
			assertFalse(manager.isPausing());
			new RemedyKeeper().execute(null);
			// The queue only has to shrink, since other tests may have queued requests too.
			assertTrue("sent once the pause is over", queued() < before);
		}
		RunningService.awaitFrontEnds(0);
	}

	@Test
	public void frontEndWithoutTapsPausesUntilATapArrives() throws Exception {
		DotCardManager manager = DotCardManager.getInstance();
		assertFalse(manager.isPausing());
		// With no taps arriving, repeated keep calls pause the manager; 80 calls is only a bound,
		// and the exact count is left to the manager.
		for (int i = 0; i < 80 && !manager.isPausing(); i++) {
			manager.keep();
		}
		assertTrue(manager.isPausing());
		manager.keep();
		assertTrue("stays paused without taps", manager.isPausing());
		// One tap is enough for a few more keep calls to lift the pause.
		manager.dotTapNbrIncrement();
		for (int i = 0; i < 20 && manager.isPausing(); i++) {
			manager.keep();
		}
		assertFalse(manager.isPausing());
	}
}
