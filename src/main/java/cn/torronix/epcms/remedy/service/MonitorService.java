/*
 * Handles one remote monitoring command per call. It reads a single line and dispatches by its
 * prefix to scan, print/list, import, remove or help, then writes the reply through a PrintStream
 * on the connection's output and flushes it. Scan checks a subpart code, a template id and a
 * same-day time range, then asks the subpart to scan that range. Import and remove take a subpart
 * code and a day that must fall before the history keep window. Import starts dot-card loading for
 * every current schedule, while remove drops that day's cards from the matching subparts.
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.Application;
import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.ScanningRange;
import cn.torronix.epcms.remedy.server.RemedyServer;
import cn.torronix.epcms.remedy.server.Service;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Scanner;

public class MonitorService implements Service {

	/**
	 * Name and pass are only stored and returned here.
	 */
	private String name;
	private String pass;

	/**
	 * Always returns true. Matching is by prefix, so e.g. "listing" also goes to
	 * Application.print. Only print/list failures are caught here; the other branches let their
	 * exceptions escape.
	 */
	public boolean service(RemedyServer.Connection connection) throws Exception {
		Scanner in = new Scanner(connection.getIn());
		String cmd = in.nextLine();
		cmd = cmd.trim();
		PrintStream out = new PrintStream(connection.getOut());
		if (cmd.startsWith("scan")) {
			doScan(cmd, out);
			connection.getOut().flush();
		} else if (cmd.startsWith("print") || cmd.startsWith("list")) {
			try {
				Application.print(cmd, out);
				connection.getOut().flush();
			} catch (Exception e) {
				// A print/list failure goes to the local stack trace and, as one line, to the client.
				e.printStackTrace();
				out.println("命令执行出错:" + e);
				connection.getOut().flush();
			}
		} else if (cmd.startsWith("import")) {
			doImport(cmd, out);
			connection.getOut().flush();
		} else if (cmd.startsWith("remove")) {// 删除保留期之前的历史打点表
			doRemove(cmd, out);
			connection.getOut().flush();
		} else if (cmd.startsWith("help")) {
			Application.manual(cmd, out);
			connection.getOut().flush();
		} else {
			out.println("漏点补召服务远程监视服务");
			connection.getOut().flush();
		}
		return true;
	}

	private void doRemove(String cmd, PrintStream out) throws Exception {
		// Needs exactly three space-separated parts: command, subpart code and a day parsed by
		// Utils.Sdf_D8. A double space adds an empty part and fails the count.
		String[] ps = cmd.split(" ");
		if (ps.length != 3) {
			out.println("命令参数不正确，cmd:" + cmd);
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(ps[1]);
		if (sub == null) {
			out.println("地市码不正确:" + ps[1]);
			return;
		}
		Date d1 = null;
		try {
			d1 = Utils.Sdf_D8.parse(ps[2]);
		} catch (Exception e) {
			out.println("时间参数不正确,错误:" + e);
			return;
		}
		int historyKeepDays = ScheduleManager.getInstance().getHistoryKeepDays();
		// The cutoff is midnight of the day historyKeepDays before today; e.g. with 7 keep days on
		// the 10th, the day must be earlier than the 3rd at 00:00.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -historyKeepDays);// 保留期起始日的零点
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (d1.getTime() >= c.getTimeInMillis()) {
			out.println("时间参数不正确，指定日期须早于:" + Utils.Sdf_D8.format(c.getTime()));
			return;
		}
		Collection<BaseSchedule> values = ScheduleManager.getInstance().getCurrSchedules().values();
		// For each current schedule the card key for that day is rebuilt. Every subpart whose
		// zdqym equals the code loses that card, and a missing key is passed over silently.
		for (BaseSchedule schedule : values) {
			String key = Utils.getDotCardKeyOfDay(schedule.getTemplateId(), d1);
			Collection<Subpart> subparts = DotCardManager.getInstance().getSubparts().values();
			for (Subpart subpart : subparts) {
				if (subpart.getZdqym().equals(ps[1])) {
					DotCard dotCard = subpart.getDotCards().remove(key);
					if (dotCard != null) {
						out.println(subpart.getName() + "删除历史打点表,key：" + key);
					}
				}
			}
		}
		out.println("完成删除操作");
		out.println();
	}

	private void doImport(String cmd, PrintStream out) throws Exception {
		String[] ps = cmd.split(" ");
		if (ps.length != 3) {
			out.println("命令参数不正确，cmd:" + cmd);
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(ps[1]);
		if (sub == null) {
			out.println("地市码不正确:" + ps[1]);
			return;
		}
		Date d1 = null;
		try {
			d1 = Utils.Sdf_D8.parse(ps[2]);
		} catch (Exception e) {
			out.println("时间参数不正确,错误:" + e);
			return;
		}
		// Same cutoff as doRemove, so only days outside the keep window can be reloaded.
		int historyKeepDays = ScheduleManager.getInstance().getHistoryKeepDays();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -historyKeepDays);// 保留期起始日的零点
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (d1.getTime() >= c.getTimeInMillis()) {
			out.println("时间参数不正确，指定日期须早于:" + Utils.Sdf_D8.format(c.getTime()));
			return;
		}
		Collection<BaseSchedule> schedules = ScheduleManager.getInstance().getCurrSchedules().values();
		for (BaseSchedule schedule : schedules) {
			// The true flag is passed for every schedule. The reply only reports that loading was
			// started, not that it finished.
			DotCardManager.getInstance().initDotCard(schedule, d1, ps[1], true);
		}
		out.println("启动加载" + Utils.Sdf_D8.format(d1) + "打点表，请等待加载完成。");
		out.println();
	}

	private void doScan(String cmd, PrintStream out) throws Exception {
		String[] ps = cmd.split(" ");
		// Needs five parts: command, subpart code, template id, and start and end times, both
		// parsed by Utils.Sdf_D12.
		if (ps.length != 5) {
			out.println("命令参数不正确，cmd:" + cmd);
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(ps[1]);
		if (sub == null) {
			out.println("命令参数不正确，地市码:" + ps[1]);
			return;
		}
		BaseSchedule schedule = null;
		try {
			// A non-numeric id throws and is reported as a bad id. An unknown id yields null,
			// which is checked below.
			Integer templateId = Integer.parseInt(ps[2]);
			schedule = ScheduleManager.getInstance().getSchedule(templateId);
		} catch (Exception e) {
			out.println("命令参数不正确，模板Id:" + ps[2]);
			return;
		}
		if (schedule == null) {
			out.println("任务模板不存在，模板Id:" + ps[2]);
			return;
		}
		Date d1 = null, d2 = null;
		try {
			d1 = Utils.Sdf_D12.parse(ps[3]);
			d2 = Utils.Sdf_D12.parse(ps[4]);
		} catch (Exception e) {
			out.println("起至时间参数不正确,错误:" + e);
			return;
		}
		if (d1.getTime() >= d2.getTime()) {// d1须早于d2
			out.println("开始时间不能大于结束时间:" + ps[3] + "," + ps[4]);
			return;
		}
		// Together with the check above, this makes the range non-empty and ending no later than
		// now.
		if (d2.getTime() > System.currentTimeMillis()) {
			out.println("结束时间不能大于当前时间");
			return;
		}
		Calendar s = Calendar.getInstance();
		s.setTime(d1);
		Calendar e = Calendar.getInstance();
		e.setTime(d2);
		// Minutes since midnight, e.g. 13:45 gives 825. Both ends must share one calendar day, so
		// the range does not wrap past midnight.
		int m1 = s.get(Calendar.MINUTE) + s.get(Calendar.HOUR_OF_DAY) * 60;
		int m2 = e.get(Calendar.MINUTE) + e.get(Calendar.HOUR_OF_DAY) * 60;
		if (s.get(Calendar.YEAR) != e.get(Calendar.YEAR)
				|| s.get(Calendar.MONTH) != e.get(Calendar.MONTH)
				|| s.get(Calendar.DAY_OF_MONTH) != e.get(Calendar.DAY_OF_MONTH)) {
			out.println("只允许手动补召同一天内数据:" + ps[3] + "," + ps[4]);
			return;
		}
		ScanningRange range = schedule.getScanRange(m1, m2);
		// d1 supplies the day, and the range limits the scan to those minutes. The returned count
		// is printed as the number of missed dots.
		int nbr = sub.scan(range, schedule, d1);
		out.println("完成扫描,漏点数:" + nbr);

		out.println();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

}
