/*
 * Talks to the schedule port with Java object streams. The client writes the template id and the
 * command as two ints. The service answers with an int code, followed by a UTF message when the
 * code is not 0. Command 2 removes template 2's schedule and scan job and command 1 adds them
 * back, while an unknown id, id 0 or command 3 gets -1.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The schedule port sets and deletes a template's schedule. */
public class ScheduleServiceTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	/** Sends template id and command as the management system does; returns code and message. */
	private static String request(int templateId, int cmd) throws Exception {
		try (Socket s = new Socket("localhost", RunningService.SCHEDULE_PORT)) {
			s.setSoTimeout(20000);
			// The output stream is opened before the input stream, because ObjectInputStream's
			// constructor blocks until it reads the peer's stream header.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeInt(templateId);
			out.writeInt(cmd);
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			int code = in.readInt();
			return code == 0 ? "0" : code + " " + in.readUTF();
		}
	}

	@Test
	public void setAndDeleteChangeTheSchedules() throws Exception {
		ScheduleManager manager = ScheduleManager.getInstance();
		assertEquals("0", request(2, 2));
		assertNull(manager.getSchedule(2));
		assertNull(manager.getJobDetail("2_SCAN", "DEFAULT"));
		assertEquals("0", request(2, 1));
		assertNotNull(manager.getSchedule(2));
		assertNotNull(manager.getJobDetail("2_SCAN", "DEFAULT"));

		assertTrue(request(99, 1).startsWith("-1 错误,发现模板Id 99"));
		assertEquals("-1 错误,请求参数", request(0, 1));
		assertEquals("-1 错误,请求参数", request(2, 3));
	}
}
