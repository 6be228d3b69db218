/*
 * Stand-in for the business front end (业务前置机), a host that can't be had here. It connects to
 * the service's dot-tap port and speaks the JBBS frames that BPServerProtocolBean reads and writes:
 * each typed line "RTUA TEMPLATEID TASKNUM yyyyMMddHHmm TAG" sends a dot tap (TAG 0 normal,
 * 1 remedy), "hb" a heartbeat request; every frame the service sends is printed.
 * Usage: java standin.FrontEnd HOST PORT
 */
package standin;

import cn.torronix.epcms.remedy.service.BPServerProtocolBean;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;
import com.hzjbbis.fas.model.FaalRereadTaskResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

public class FrontEnd {
	private static final short CMD_TAP = 0x00FF;

	public static void main(String[] args) throws Exception {
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		OutputStream out = socket.getOutputStream();
		Thread reader = new Thread(() -> {
			try {
				for (;;) {
					System.out.println(readFrame(in));
				}
			} catch (Exception e) {
				System.out.println("connection closed: " + e);
				System.exit(0);
			}
		});
		reader.setDaemon(true);
		reader.start();
		SimpleDateFormat d12 = new SimpleDateFormat("yyyyMMddHHmm");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String[] ps = line.trim().split("\\s+");
			if (ps[0].equals("hb")) {
				out.write(frame(BPServerProtocolBean.CMD_GATE_HREQ, new byte[0]));
			} else if (ps.length == 5) {
				FaalRereadTaskResponse res = new FaalRereadTaskResponse();
				res.setLogicAddress(ps[0]);
				res.setTaskTemplateID(ps[1]);
				res.setTaskNum(ps[2]);
				res.setSJSJ(d12.parse(ps[3]));
				res.setRereadTag(Integer.parseInt(ps[4]));
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(body);
				objOut.writeObject(res);
				objOut.flush();
				out.write(frame(CMD_TAP, body.toByteArray()));
			} else {
				System.out.println("usage: RTUA TEMPLATEID TASKNUM yyyyMMddHHmm TAG | hb");
				continue;
			}
			out.flush();
		}
		socket.close();
	}

	/** "JBBS", version 2, command, body length, head attribute length 0, body. */
	static byte[] frame(short cmd, byte[] body) {
		ByteBuffer bb = ByteBuffer.allocate(13 + body.length);
		bb.put("JBBS".getBytes()).put((byte) 2).putShort(cmd).putInt(body.length).putShort((short) 0).put(body);
		return bb.array();
	}

	static String readFrame(DataInputStream in) throws Exception {
		byte[] magic = new byte[4];
		in.readFully(magic);
		in.readByte();
		short cmd = in.readShort();
		int bodyLen = in.readInt();
		in.skipNBytes(in.readShort());
		if (cmd == CMD_TAP) {
			FaalReadTaskDataRequest req = (FaalReadTaskDataRequest) new ObjectInputStream(in).readObject();
			return "remedy request: startTime " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(req.getStartTime())
					+ ", taskNum " + req.getTaskNum() + ", terminals " + req.getRtuIds();
		}
		in.skipNBytes(bodyLen);
		return cmd == BPServerProtocolBean.CMD_GATE_HREPLY ? "heartbeat reply" : "frame, command " + cmd;
	}
}
