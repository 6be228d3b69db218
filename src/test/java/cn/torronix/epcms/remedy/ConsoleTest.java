/*
 * Drives the console through RunningService.console, which captures what Application.print writes
 * for one command line, and checks that output against the rows RunningService.start loads into
 * the test database. Each test sends list or print with one flag: -t for templates, -r for
 * terminals, -c for dot cards, -p for region statistics and -s for service state. The tests check
 * the normal lines and also the error lines for missing, unknown or malformed arguments. All the
 * tests share the one running service.
 */
package cn.torronix.epcms.remedy;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The console's list and print commands, their flags and error lines. */
public class ConsoleTest {
	/**
	 * Today's date in the eight-digit day form. It is computed once at class load, and it is used
	 * both to build card keys such as 1_ plus the day and to match dates in the output.
	 */
	private static final String TODAY = Utils.Sdf_D8.format(new Date());

	/**
	 * Starts the shared service. Later calls from other test classes return at once, because start
	 * keeps a started flag.
	 */
	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	private static String console(String cmd) throws Exception {
		return RunningService.console(cmd);
	}

	@Test
	public void templates() throws Exception {
		String list = console("list -t");
		assertTrue(list.contains("模板Id:1,名称:15分钟负荷"));
		assertTrue(list.contains("补召规则:[30,90]"));
		assertTrue(list.contains("补召指令控制发送任务,启动:"));
		// Template 2 is the hourly template with a window rule, and its scan job fires at minute
		// 10 of every hour.
		assertTrue(console("print -t 2").contains("补召Job执行规则:0 10 0/1 * * ?"));
		// An unknown template id gives an error line, not an exception.
		assertTrue(console("print -t 99").contains("补召规则对象不存在，您输入的模板Id:99"));
		// Error lines for a missing argument begin with a question mark.
		assertTrue(console("print -t").contains("?缺少参数模板Id"));
	}

	@Test
	public void terminals() throws Exception {
		// -q selects the region code, and 91 is the only region loaded; Z0002 shows task number
		// 101 under template 1.
		String list = console("list -r -q 91");
		assertTrue(list.contains("局号:Z0002,逻辑地址:91010002"));
		assertTrue(list.contains("任务:[模板id:1,任务号:101]"));
		assertTrue(console("list -r").contains("?请指定区域码"));
		// An unknown region code is reported with the code echoed back.
		assertTrue(console("list -r -q 77").contains("?区域不存在，您指定区域码:77"));
		String print = console("print -r 91010001");
		assertTrue(print.contains("终端:91010001/Z0001"));
		assertTrue(print.contains("模板Id:3"));
		assertTrue(console("print -r 77010001").contains("?终端不存在"));
	}

	@Test
	public void dotCards() throws Exception {
		// Card keys are the template id and the day joined by an underscore, and printing a card
		// also needs -q.
		assertTrue(console("list -c -q 91").contains("日期:" + TODAY + ",模板Id:1"));
		String card = console("print -c 1_" + TODAY + " -q 91");
		assertTrue(card.contains("终端:91010001/Z0001\n[1,0],"));
		// Template 1 has two terminals and 15-minute points, so 24 × 4 = 96 points a day.
		assertTrue(card.contains("终端数:2,日采样点数:96"));
		assertTrue(console("print -c 1_19990101 -q 91").contains("不存在该打点表"));
		assertTrue(console("print -c 1_" + TODAY).contains("?请指定区域码"));
	}

	@Test
	public void regionStatistics() throws Exception {
		String list = console("list -p " + TODAY);
		assertTrue(list.contains("杭州,区域码:91,单位代码:33401"));
		assertTrue(list.contains("模板:1,日期:" + TODAY + ",打点表内终端数:2"));
		// The expected total is 2 terminals × 96 points = 192.
		assertTrue(console("print -p " + TODAY + " -q 91").contains("应采总数:192"));
		// A malformed date is rejected by list and by print alike.
		assertTrue(console("list -p 2026x").contains("?日期格式错误"));
		assertTrue(console("print -p 2026x -q 91").contains("?日期格式错误"));
	}

	@Test
	public void serviceState() throws Exception {
		String state = console("list -s");
		assertTrue(state.contains("最大允许连接数:50"));
		assertTrue(state.contains("当前业务前置连接数目:"));
		assertTrue(state.contains("业务前置机状态:"));
	}

	@Test
	public void usage() throws Exception {
		String bad = console("list -x");
		// An unknown flag prints the error with the whole command and then the usage text; a bare
		// list has its own error line.
		assertTrue(bad.contains("错误参数 list -x"));
		assertTrue(bad.contains("<1>list用法"));
		assertTrue(console("list").contains("命令不正确，list"));
	}

	@Test
	public void flagParsing() throws Exception {
		// Flags may come in either order, so -q placed before -r still selects the region.
		assertTrue("region before the flag", console("list -q 91 -r").contains("逻辑地址:91010001"));
		assertTrue(console("print -r").contains("?请指定终端逻辑地址"));
		assertTrue(console("print -p").contains("?请指定日期"));
		assertTrue(console("print -p " + TODAY).contains("?请指定区域码"));
		// A non-numeric template id is not caught by the console and reaches the caller as
		// NumberFormatException.
		try {
			console("print -t x");
			fail("a template id must be a number");
		} catch (NumberFormatException expected) {
		}
	}
}
