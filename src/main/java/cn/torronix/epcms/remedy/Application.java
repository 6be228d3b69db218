/*
 * Runs an operator console for the remedy service. main prepares the class path, lets
 * ApplicationBridge build the Spring context and the schedule and dot-card managers, then blocks
 * reading standard input. Lines starting with "print" or "list" go to print, which first pulls an
 * area code from any "-q" segment and then sends every other dash-separated flag to a printer or
 * lister. Those helpers read the ScheduleManager and DotCardManager singletons and the static
 * ApplicationBridge.server, so they only make sense after init has returned. Most bad input is
 * reported as a message on the given stream; exceptions from parsing or profiling go back to the
 * console loop, which prints the stack trace and keeps reading.
 */
package cn.torronix.epcms.remedy;

import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.Rtu;
import cn.torronix.epcms.remedy.model.TaskDot;
import cn.torronix.epcms.remedy.service.DotCardManager;
import cn.torronix.epcms.remedy.service.ScheduleManager;
import cn.torronix.epcms.remedy.service.Subpart;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;
import java.util.Scanner;

public class Application {

	public static void main(String[] args) throws Exception {
		// The class path is prepared before init loads the Spring context, and startConsole loops
		// until exit, so anything placed after it would not run.
		ClassLoaderUtil.initializeClassPath();
		ApplicationBridge.init(args);
		startConsole();
	}

	private static void startConsole() {
		Scanner in = new Scanner(System.in);
		// Loops forever, and nextLine throws NoSuchElementException once standard input is closed,
		// which propagates out of main. Lines that neither start with print/list nor equal "exit"
		// are ignored here.
		for (;;) {
			String cmd = in.nextLine();
			cmd = cmd.trim();
			if (cmd.startsWith("print") || cmd.startsWith("list")) {
				try {
					print(cmd, System.out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("exit".equals(cmd)) {
				System.exit(0);
			}
		}

	}

	public static void print(String cmdStr, PrintStream out) throws Exception {
		out.println("...");
		// A command needs at least one space-separated argument: "list" alone is rejected, while
		// "list -t" passes.
		if (cmdStr.split(" ").length < 2) {
			out.println("命令不正确，" + cmdStr);
			out.println();
			return;
		}
		// The option is everything after "print " (p+6) or "list " (p+5); for "print -t 2" it is
		// "-t 2".
		int p = cmdStr.indexOf("print");
		boolean print = p > -1;
		boolean list = false;
		String option = null;
		if (print) {
			option = cmdStr.substring(p + 6);
		} else {
			p = cmdStr.indexOf("list");
			list = p > -1;
			option = cmdStr.substring(p + 5);
		}
		if (!print && !list) {
			manual(cmdStr, out);
			return;
		}
		option = option.trim();
		// Splitting on '-' gives one segment per flag, so a value cannot contain '-'. The leading
		// dash produces an empty first segment, which is skipped.
		String[] ps = option.split("-");
		String zdqym = null;
		// The -q value is looked up in a first pass so it applies wherever it appears. In "-c
		// 1_20090514 -q 91" the segment "q 91" gives zdqym "91" through nextParam(ts, 1). Only the
		// first -q counts.
		for (String s : ps) {
			String ts = s.trim();
			if (ts.length() == 0) {
				continue;
			}
			if (ts.startsWith("q")) {
				zdqym = nextParam(ts, 1);
				break;
			}
		}

		// The second pass handles every other flag in order, each followed by two blank lines, so
		// "list -t -s" prints both sections.
		for (String s : ps) {
			String ts = s.trim();
			if (ts.length() == 0) {
				continue;
			}
			if (ts.startsWith("q")) {
				continue;
			}
			if (ts.startsWith("t")) {
				// 补招任务模板信息
				if (print) {
					// The value is read from index 2 of the whole option, not from this segment,
					// so it is the token after the first flag; the type flag must come first, as
					// in "print -t 2". parseInt on a non-number throws to the console loop.
					String m = nextParam(option, 2);
					if (m == null || m.length() == 0) {
						out.println("?缺少参数模板Id,cmdStr:" + cmdStr);
						return;
					}
					Integer templateId = Integer.parseInt(m);
					printSchedule(out, templateId);
				} else if (list) {
					listSchedule(out);
				}
			} else if (ts.startsWith("r")) {
				// 终端
				if (print) {
					String rtua = nextParam(option, 2);
					printRTU(out, rtua);
				} else if (list) {
					listRTU(out,zdqym);
				}
			} else if (ts.startsWith("c")) {
				// 打点表
				if (print) {
					String dotCardKey = nextParam(option, 2);
					printDotCard(out, zdqym, dotCardKey);
				} else if (list) {
					listDotCard(out, zdqym);
				}
			} else if (ts.startsWith("p")) {
				// 地市
				if (print) {
					String sdate = nextParam(option, 2);
					printSubpart(out, sdate, zdqym);
				} else if (list) {
					String sdate = nextParam(option, 2);
					listSubpart(out, sdate);
				}
			} else if (ts.startsWith("s")) {
				// -s works the same for print and list: it shows the server's profile, then the
				// dot-card manager's.
				ApplicationBridge.server.profile(out);
				out.println(".");
				DotCardManager.getInstance().profile(out);
			} else {
				// Any other flag letter prints the usage text, once per unknown segment.
				manual(cmdStr, out);
			}
			out.println();
			out.println();
		}
	}

	/**
	 * Returns the first space-delimited token after index start, or null when nothing follows. It
	 * skips a run of spaces by moving s forward while each space is next to the previous one, then
	 * stops at the next space. Example: "-c 1_20090514 -q 91" with start 2 keeps s=2, stops at
	 * e=13 and returns substring(3,13) = "1_20090514"; "-t" returns null; "-t -q 91" returns "-q",
	 * because the token is taken as is.
	 */
	private static String nextParam(String option, int start) {
		int s = start;
		int e = option.length();
		for (int i = start; i < e; i++) {
			char c = option.charAt(i);
			if (c == ' ') {
				if (s == i || s == (i - 1)) {
					s = i;
					continue;
				}
				e = i;
				break;
			}
		}
		if (e - s > 0) {
			return option.substring(s + 1, e);
		}
		return null;
	}

	private static void printSchedule(PrintStream out, Integer templateId) throws Exception {
		// Looks up the template among the schedules ScheduleManager currently holds; an id missing
		// from that map is reported, not thrown.
		BaseSchedule schedule = ScheduleManager.getInstance().getCurrSchedules().get(templateId);
		if (schedule == null) {
			out.println("补召规则对象不存在，您输入的模板Id:" + templateId);
			return;
		}
		schedule.profile(out);
	}

	private static void printRTU(PrintStream out, String rtua) throws Exception {
		if (rtua == null) {
			out.println("?请指定终端逻辑地址，如:print -r 91030123");
			return;
		}
		// The area code comes from the terminal address, and only that area's dot cards are
		// searched; a terminal found in none of them prints nothing.
		String zdqym = Utils.getZdqym(rtua);
		Subpart sub = DotCardManager.getInstance().getSubparts().get(zdqym);
		if (sub == null) {
			out.println("?终端不存在，您指定的逻辑地址为:" + rtua);
			return;
		}
		Collection<DotCard> dotCards = sub.getDotCards().values();
		// Every dot card that holds a task dot for this terminal is printed, the task dot first
		// and then the card with the true flag.
		for (DotCard dotCard : dotCards) {
			TaskDot taskDot = dotCard.getTaskDot(rtua);
			if (taskDot != null) {
				taskDot.profile(out);
				dotCard.profile(out,true);
			}
		}
	}

	private static void printDotCard(PrintStream out, String zdqym, String dotCardKey) throws Exception {
		// The checks run in the order area code, area, key, card, so the first missing piece is
		// the one reported.
		if (zdqym == null) {
			out.println("?请指定区域码，如杭州地区(区域码91)列表:print -c 1_20090514 -q 91");
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(zdqym);
		if (sub == null) {
			out.println("?区域对象不存在，您指定区域码:" + zdqym);
			return;
		}
		if (dotCardKey == null) {
			out.println("?请指定打点表关键字，如:print -c 1_20090514 -q 91");
			return;
		}
		DotCard dotCard = sub.getDotCard(dotCardKey);
		if (dotCard == null) {
			out.println(sub.getName() + "不存在该打点表,您指定的打点表关键字:" + dotCardKey);
			return;
		}
		dotCard.profile(out,false);
	}

	private static void printSubpart(PrintStream out, String sdate, String zdqym) throws Exception {
		if (sdate == null) {
			out.println("?请指定日期，如杭州地区(区域码91)列表:list -p 20090721 -q 91");
			return;
		}
		if (zdqym == null) {
			out.println("?请指定区域码，如杭州地区(区域码91)列表:list -p 20090721 -q 91");
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(zdqym);
		if (sub == null) {
			out.println("?区域不存在，您指定区域码:" + zdqym);
			return;
		}
		// Only a parse failure is reported as a date format error; sub.profile's go to the caller.
		Date date = null;
		try {
			date = Utils.Sdf_D8.parse(sdate);
		} catch (Exception e) {
			out.println("?日期格式错误，您输入日期:" + sdate);
			return;
		}
		sub.profile(out, date);

	}

	private static void listSchedule(PrintStream out) throws Exception {
		out.println("当前执行中的补召模板:");
		// Each current schedule is profiled, then the count and the manager's shared jobs follow.
		Collection<BaseSchedule> values = ScheduleManager.getInstance().getCurrSchedules().values();
		for (BaseSchedule sche : values) {
			sche.profile(out);
		}
		out.println("************************************************************");
		out.println("共计补召规则:" + values.size());
		out.println();
		out.println("公用任务job:");
		ScheduleManager.getInstance().profile(out);
	}
	
	private static void listRTU(PrintStream out,String zdqym) throws Exception {
		if (zdqym == null) {
			out.println("?请指定区域码，如杭州地区(区域码91)列表:list -r -q 91");
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(zdqym);
		if (sub == null) {
			out.println("?区域不存在，您指定区域码:" + zdqym);
			return;
		}
		Collection<Rtu> rtus =  sub.getRtus().values();
		for(Rtu rtu : rtus){
			rtu.profile(out);
		}
		// The totals come from the area's own counters, not from counting the loop above.
		out.println(sub.getName()+",终端总数:"+sub.getRtuNbr()+",正常运行数："+sub.getRtuHealthNbr());
	}
	
	private static void listDotCard(PrintStream out,String zdqym) throws Exception {
		if (zdqym == null) {
			out.println("?请指定区域码，如杭州地区(区域码91)列表:list -r -q 91");
			return;
		}
		Subpart sub = DotCardManager.getInstance().getSubparts().get(zdqym);
		if (sub == null) {
			out.println("?区域不存在，您指定区域码:" + zdqym);
			return;
		}	
		Collection<DotCard> dotCards =  sub.getDotCards().values();
		for(DotCard dotCard : dotCards){
			// Cards are profiled with true, as in printRTU, while print -c uses false.
			dotCard.profile(out,true);
		}
	}
	
	/**
	 * Unlike printSubpart, no area code is needed: every loaded area is profiled for the date,
	 * each followed by a "." separator line.
	 */
	private static void listSubpart(PrintStream out,String sdate) throws Exception {
		if (sdate == null) {
			out.println("?请指定日期，如杭州地区(区域码91)列表:list -p 20090721");
			return;
		}
		Date date = null;
		try {
			date = Utils.Sdf_D8.parse(sdate);
		} catch (Exception e) {
			out.println("?日期格式错误，您输入日期:" + sdate);
			return;
		}
		Collection<Subpart> subparts =  DotCardManager.getInstance().getSubparts().values();
		for(Subpart subpart : subparts){
			subpart.profile(out, date);
			out.println(".");
		}
	}

	/**
	 * A null badOption prints only the usage text, without the error header.
	 */
	public static void manual(String badOption, PrintStream out) {
		if (badOption != null) {
			out.println("错误参数 " + badOption + "\n\n");
		}
		out.println("<1>list用法: list [-t] | [-p 日期] | [-c] | [-r] [-q 区域码]");
		out.println("    -t  [列表补召规则信息。]");
		out.println("    -p 日期  [列表各地市指定日期的打点统计信息。]");
		out.println("    -c -q 区域码  [列表指定地市的打点表信息。]");
		out.println("    -r -q 区域码  [列表指定地市的终端信息。]");
		out.println("    -s  [显示服务相关信息。]");
		out.println("<2>print用法: print [-t 模板ID] | [-p] | [-c 打点表Key] | [-r 终端逻辑地址] [-q 区域码]");
		out.println("    -t 模板ID  [打印指定模板的补召规则信息。]");
		out.println("      例如\"print -t 2\":打印模板2的补召规则信息");
		out.println("    -p 日期 -q 区域码  [打印指定地市某日的打点统计信息。]");
		out.println("      例如\"print -p 20090721 -q 91\":打印杭州地区20090721的打点统计信息");
		out.println("    -c 打点表Key -q 区域码  [打印指定地市某日的打点表信息。]");
		out.println("      例如\"print -c 2_20090721 -q 91\":打印杭州地区2号模板20090721的打点表信息");
		out.println("    -r 终端逻辑地址  [打印指定终端的各任务的打点信息]");
		out.println("<3>import|remove用法: import|remove 区域码 日期");
		out.println("      例如\"import 94 20090718\":重新加载绍兴地区20090718的各个任务打点表到内存");
		out.println("      例如\"remove 94 20090718\":删除内存中绍兴地区20090718的各个任务打点表");
		out.println("<4>scan用法: scan 区域码 模板ID 开始时间 结束时间");
		out.println("      例如\"scan 91 1 200907210000 200907210930\":扫描、补召杭州地区1号模板[200907210000,200907210930]期间的采样数据");
	}
}
