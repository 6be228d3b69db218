package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.model.TaskDot;
import cn.torronix.epcms.remedy.service.BPServerProtocolBean;

import com.hzjbbis.fas.model.FaalRereadTaskResponse;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** J12: dot taps and heartbeats on the dot-tap port. */
public class DotTapTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	private static FaalRereadTaskResponse tap(String minute, int tag) throws Exception {
		FaalRereadTaskResponse res = new FaalRereadTaskResponse();
		res.setLogicAddress("91010002");
		res.setTaskTemplateID("1");
		res.setTaskNum("101");
		res.setSJSJ(Utils.Sdf_D12.parse(Utils.Sdf_D8.format(new Date()) + minute));
		res.setRereadTag(tag);
		return res;
	}

	@Test
	public void tapsSetPointsAndHeartbeatIsAnswered() throws Exception {
		try (Socket fe = new Socket("localhost", RunningService.DOT_TAP_PORT)) {
			fe.setSoTimeout(20000);
			OutputStream out = fe.getOutputStream();
			out.write(RunningService.frame((short) 0x00FF, tap("0015", 0)));
			out.write(RunningService.frame((short) 0x00FF, tap("0030", 1)));
			out.write(RunningService.frame(BPServerProtocolBean.CMD_GATE_HREQ, null));
			out.flush();
			assertEquals(BPServerProtocolBean.CMD_GATE_HREPLY,
					RunningService.readFrame(new DataInputStream(new BufferedInputStream(fe.getInputStream()))));
			TaskDot dot = RunningService.card(1, new Date()).getTaskDot("91010002");
			RunningService.await(() -> dot.isNormal(1) && dot.isRemedy(2));
		}
		RunningService.awaitFrontEnds(0);
	}
}
