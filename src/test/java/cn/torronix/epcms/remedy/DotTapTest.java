/*
 * Connects to the dot-tap port as a front end and sends two serialized tap responses in 0x00FF
 * frames, followed by a heartbeat request. It checks that the service answers the heartbeat and
 * records both taps on today's template 1 card.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.model.TaskDot;
import cn.torronix.epcms.remedy.service.BPServerProtocolBean;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dot taps and heartbeats on the dot-tap port. */
public class DotTapTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	@Test
	public void tapsSetPointsAndHeartbeatIsAnswered() throws Exception {
		try (Socket fe = new Socket("localhost", RunningService.DOT_TAP_PORT)) {
			fe.setSoTimeout(20000);
			OutputStream out = fe.getOutputStream();
			// With 15-minute points, tag 0 at 00:15 makes point 1 normal, and tag 1 at 00:30 makes
			// point 2 remedy.
			out.write(RunningService.frame((short) 0x00FF, RunningService.tap("91010002", "1", "101", "0015", 0)));
			out.write(RunningService.frame((short) 0x00FF, RunningService.tap("91010002", "1", "101", "0030", 1)));
			out.write(RunningService.frame(BPServerProtocolBean.CMD_GATE_HREQ, null));
			out.flush();
			assertEquals(BPServerProtocolBean.CMD_GATE_HREPLY,
					RunningService.readFrame(new DataInputStream(new BufferedInputStream(fe.getInputStream()))));
			TaskDot dot = RunningService.card(1, new Date()).getTaskDot("91010002");
			// The taps are handled apart from the heartbeat reply, so the test polls the card
			// until both states appear.
			RunningService.await(() -> dot.isNormal(1) && dot.isRemedy(2));
		}
		// Waits for the service to drop the closed connection, so that later tests start with no
		// front end counted.
		RunningService.awaitFrontEnds(0);
	}
}
