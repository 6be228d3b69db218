/*
 * Creates one table partitioned by day and one partitioned by month, and fills them with SJIDs
 * mapped to terminals in SB_RWSJZB. It registers the tables under template ids 60 and 61 in the
 * DAO's table map. fetchDots must then read only the partition holding the given time and return
 * each row with its terminal's logical address. A template id without a table must fail with a
 * message naming that id.
 */
package cn.torronix.epcms.remedy.dao.jdbc;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.ApplicationBridge;
import cn.torronix.epcms.remedy.RunningService;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** fetchDots reads a template's task data table by the day or month partition of the time. */
public class DotCardDaoImpTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningService.start();
	}

	/**
	 * As used below, type 1 reads the table by day partition and type 2 by month partition.
	 */
	private static Table table(String name, int partionType) {
		Table table = new Table();
		table.setName(name);
		table.setPartionType(partionType);
		return table;
	}

	@Test
	public void fetchDotsFromDayAndMonthPartitions() throws Exception {
		try (Connection c = RunningService.db(); Statement st = c.createStatement()) {
			st.execute("drop table if exists SB_DAYRW01, SB_MONRW01");
			st.execute("create table SB_DAYRW01 (SJID bigint, SJSJ datetime) partition by range (to_days(SJSJ))"
					+ " (partition part_20260115 values less than (to_days('2026-01-16')),"
					+ " partition part_20260116 values less than (to_days('2026-01-17')))");
			st.execute("create table SB_MONRW01 (SJID bigint, SJSJ datetime) partition by range (to_days(SJSJ))"
					+ " (partition part_202601 values less than (to_days('2026-02-01')),"
					+ " partition part_202602 values less than (to_days('2026-03-01')))");
			// SJIDs 900, 901 and 902 belong to Z0001, Z0002 and Z0002, whose logical addresses are
			// 91010001 and 91010002.
			st.execute("replace into SB_RWSJZB values (900,'Z0001'),(901,'Z0002'),(902,'Z0002')");
			st.execute("insert into SB_DAYRW01 values (900,'2026-01-15 00:15'),(901,'2026-01-16 00:15')");
			st.execute("insert into SB_MONRW01 values (900,'2026-02-15 00:15'),(902,'2026-01-15 00:15')");
		}
		DotCardDaoImp dao = (DotCardDaoImp) ApplicationBridge.context.getBean("dotCardDao");
		dao.getTaskTableNames().put(60, table("SB_DAYRW", 1));
		dao.getTaskTableNames().put(61, table("SB_MONRW", 2));
		Timestamp time = Timestamp.valueOf("2026-01-15 00:15:00");

		// Only 900 lies in the day partition of the given time; 901 lies in the next day's
		// partition.
		List<Dot> day = dao.fetchDots(RunningService.region(), 60, time);
		assertEquals(1, day.size());
		assertEquals("91010001", day.get(0).getRtua());
		assertEquals(time, day.get(0).getDataTime());
		// In the month table, 902 shares the month of the given time, while 900 lies in the next
		// month's partition.
		List<Dot> month = dao.fetchDots(RunningService.region(), 61, time);
		assertEquals(1, month.size());
		assertEquals("91010002", month.get(0).getRtua());
		try {
			dao.fetchDots(RunningService.region(), 62, time);
			fail("a template without a table");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("缺少模板配置,模板id:62"));
		}
	}
}
