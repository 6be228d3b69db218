/*
 * Tests the JBBS framing read and written by BPServerProtocolBean. As the request test reads it, a
 * frame is "JBBS", a version byte, a command short, a body-length int and a head-attribute length
 * short, 13 bytes in all, followed by a Java-serialized body. decode returns null for a heartbeat,
 * the tap object for a tap frame, and throws at end of stream or on any other class.
 */
package cn.torronix.epcms.remedy.service;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.RunningService;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;
import com.hzjbbis.fas.model.FaalRereadTaskResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The JBBS frames: heartbeat reply, remedy request out, dot taps and heartbeats in. */
public class BPServerProtocolBeanTest {

	@Test
	public void heartbeatReplyFrame() {
		// Version 2, command 0x0012, body length 4, head-attribute length 0, then the four body
		// bytes.
		assertArrayEquals(new byte[] { 'J', 'B', 'B', 'S', 2, 0, 0x12, 0, 0, 0, 4, 0, 0, 0, 0, 1, (byte) 0xf4 },
				BPServerProtocolBean.createHR());
	}

	@Test
	public void requestFrameCarriesTheSerializedRequest() throws Exception {
		FaalReadTaskDataRequest req = new FaalReadTaskDataRequest();
		req.setStartTime(new Date(1700000000000L));
		req.setTaskNum("101");
		req.setRtuIds(Arrays.asList("Z1", "Z2"));
		byte[] data = BPServerProtocolBean.encode(req);
		ByteBuffer bb = ByteBuffer.wrap(data);
		assertEquals("JBBS", new String(data, 0, 4));
		// Skips the four magic bytes and the version byte.
		bb.position(5);
		assertEquals(0x00FF, bb.getShort());
		// The body length excludes the 13-byte header.
		assertEquals(data.length - 13, bb.getInt());
		assertEquals(0, bb.getShort());
		// The body is the request itself, readable by plain Java deserialization.
		FaalReadTaskDataRequest read = (FaalReadTaskDataRequest) new ObjectInputStream(
				new ByteArrayInputStream(data, 13, data.length - 13)).readObject();
		assertEquals(req.getStartTime(), read.getStartTime());
		assertEquals(req.getRtuIds(), read.getRtuIds());
	}

	@Test
	public void decodeSkipsHeartbeatsAndReadsTaps() throws Exception {
		FaalRereadTaskResponse tap = new FaalRereadTaskResponse();
		tap.setLogicAddress("91000001");
		tap.setTaskTemplateID("1");
		tap.setRereadTag(1);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Bytes ahead of the first "JBBS" are junk that decode must pass over.
		stream.write("xyz".getBytes());
		stream.write(RunningService.rawFrame(BPServerProtocolBean.CMD_GATE_HREQ, new byte[] { 'J', 'B', 'B', 'S' }));
		stream.write(RunningService.frame((short) 0x00FF, tap));
		ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());

		// The first call consumes the junk and the heartbeat frame and returns null.
		assertNull(BPServerProtocolBean.decode(in));
		FaalRereadTaskResponse read = BPServerProtocolBean.decode(in);
		assertEquals("91000001", read.getLogicAddress());
		assertEquals(1, read.getRereadTag());
		try {
			BPServerProtocolBean.decode(in);
			fail("end of stream");
		} catch (Exception e) {
			assertEquals("数据流结束", e.getMessage());
		}
	}

	@Test
	public void decodeRefusesAnyClassButTheTap() throws Exception {
		// A valid frame whose body is a request rather than a tap must be refused during
		// deserialization.
		byte[] frame = RunningService.frame((short) 0x00FF, new FaalReadTaskDataRequest());
		try {
			BPServerProtocolBean.decode(new ByteArrayInputStream(frame));
			fail("a request read as a tap");
		} catch (InvalidClassException expected) {
		}
	}
}
