package cn.torronix.epcms.remedy;

import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;
import cn.torronix.epcms.remedy.service.Subpart;

import com.hzjbbis.fas.model.FaalRereadTaskResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.Callable;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * The program started once per test JVM as main starts it, without the console, on rows of the
 * test database remedy_test: region 91 (杭州, dwdm 33401) with ten running terminals 91010001 to
 * 91010010, of which 91010001 has templates 1, 2 and 3 and 91010002 templates 1 and 4 (4 is added
 * to mb_zdrw by the schedule watch's test); template 1 takes
 * 15-minute points with a timed rule, 2 hourly points with a window rule, 3 one point a day at
 * 23:50; one datum of 91010001 at 00:00 today.
 */
public class RunningService {
	public static final String REGION = "91";
	public static final int DOT_TAP_PORT = 9101, MONITOR_PORT = 9102, SCHEDULE_PORT = 9103;
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		ClassLoaderUtil.initializeClassPath();
		try (Connection c = db(); Statement st = c.createStatement()) {
			for (String t : new String[] { "xt_dwdm", "ZC_ZDZC", "ZD_ZDSSGK", "RW_ZDRW", "mb_zdrw", "TJ_LDBZTJ",
					"SB_RWSJZB", "SB_RWSJ01" }) {
				st.execute("delete from " + t);
			}
			st.execute("insert into xt_dwdm values ('33101','浙江省','33','02'),('33401','杭州','91','03')");
			for (int i = 1; i <= 10; i++) {
				String zdjh = String.format("Z%04d", i);
				st.execute("insert into ZC_ZDZC values ('" + zdjh + "','33401','910100" + String.format("%02d", i)
						+ "','05','GPRS')");
				st.execute("insert into ZD_ZDSSGK values ('" + zdjh + "', now())");
			}
			st.execute("insert into mb_zdrw values (1,'15分钟负荷',2,0,2,15,'30,60','33101'),"
					+ "(2,'小时电量',2,0,3,1,'bzjg=1;bzsjfw=60;bzjzsj=10;bztqsj=1;qdbz=true','33101'),"
					+ "(3,'日冻结',2,1430,4,1,'20','33101')");
			st.execute("insert into RW_ZDRW values ('Z0001',1,101),('Z0002',1,101),('Z0001',2,102),('Z0001',3,103),('Z0002',4,104)");
			st.execute("insert into SB_RWSJZB values (1,'Z0001')");
			st.execute("insert into SB_RWSJ01 values (1, curdate())");
		}
		ApplicationBridge.init(new String[0]);
		started = true;
		await(() -> card(1, new Date()).getInitedInfo().contains("结束"));
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/remedy_test", "remedy", "remedy");
	}

	public static Subpart region() {
		return DotCardManager.getInstance().getSubparts().get(REGION);
	}

	public static DotCard card(int templateId, Date day) {
		return region().getDotCard(Utils.getDotCardKeyOfDay(templateId, day));
	}

	public static Date daysFromToday(int days) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, days);
		return c.getTime();
	}

	/** What the console prints for a command. */
	public static String console(String cmd) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Application.print(cmd, new PrintStream(bytes, true, "UTF-8"));
		return bytes.toString("UTF-8");
	}

	/** Sends one line to the monitor port and returns all it answers. */
	public static String monitor(String line) throws Exception {
		try (Socket s = new Socket("localhost", MONITOR_PORT)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Fires a job through the scheduler that ScheduleManager started. */
	public static void fire(String jobName) throws Exception {
		new StdSchedulerFactory().getScheduler().triggerJob(jobName, "DEFAULT");
	}

	/** Runs a scheduled job's class as Quartz would, with the given fire time. */
	public static void run(String jobName, Job job, Date fireTime) throws Exception {
		JobDetail detail = ScheduleManager.getInstance().getJobDetail(jobName, "DEFAULT");
		Trigger trigger = ScheduleManager.getInstance().getTrigger(jobName, "DEFAULT");
		job.execute(new JobExecutionContext(new StdSchedulerFactory().getScheduler(),
				new TriggerFiredBundle(detail, trigger, null, false, fireTime, fireTime, null, null), job));
	}

	/** A JBBS frame as the front end sends it, with the body serialized, if any. */
	public static byte[] frame(short cmd, Object body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (body != null) {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(body);
			out.flush();
		}
		return rawFrame(cmd, bytes.toByteArray());
	}

	/** A JBBS frame: "JBBS", version, command, body length, 0, body. */
	public static byte[] rawFrame(short cmd, byte[] body) {
		ByteBuffer bb = ByteBuffer.allocate(13 + body.length);
		bb.put("JBBS".getBytes()).put((byte) 2).putShort(cmd).putInt(body.length).putShort((short) 0);
		return bb.put(body).array();
	}

	/** A dot tap as the front end sends it, of today at hhmm; tag 0 normal, 1 remedy. */
	public static FaalRereadTaskResponse tap(String rtua, String templateId, String taskNum, String hhmm, int tag)
			throws Exception {
		FaalRereadTaskResponse res = new FaalRereadTaskResponse();
		res.setLogicAddress(rtua);
		res.setTaskTemplateID(templateId);
		res.setTaskNum(taskNum);
		res.setSJSJ(Utils.Sdf_D12.parse(Utils.Sdf_D8.format(new Date()) + hhmm));
		res.setRereadTag(tag);
		return res;
	}

	/** Reads one frame the service sent: the request of a 0x00FF frame, else the command. */
	public static Object readFrame(DataInputStream in) throws Exception {
		in.skipNBytes(5);
		short cmd = in.readShort();
		int bodyLen = in.readInt();
		in.skipNBytes(in.readShort());
		if (cmd == 0x00FF) {
			return new ObjectInputStream(in).readObject();
		}
		in.skipNBytes(bodyLen);
		return cmd;
	}

	/** Waits until the service counts this many front-end connections. */
	public static void awaitFrontEnds(int n) throws Exception {
		await(() -> console("list -s").contains("当前业务前置连接数目:" + n + ","));
	}

	/** Waits up to 20 seconds for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 20 s");
			}
			Thread.sleep(50);
		}
	}
}
