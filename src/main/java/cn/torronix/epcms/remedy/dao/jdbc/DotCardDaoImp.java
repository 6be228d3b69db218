/*
 * JDBC implementation of DotCardDao. Every query method borrows a connection from the injected
 * DataSource, runs one prepared statement, maps the rows to model objects and releases everything
 * in finally through Utils.close. setDataSource must be called before any query. fetchDots also
 * needs taskTableNames, which maps template ids to the Table that gives the data table name and
 * partition. save writes all reports in one JDBC batch, and getTaskSchedules chooses a schedule
 * subclass for each template row.
 */
package cn.torronix.epcms.remedy.dao.jdbc;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.Rtu;
import cn.torronix.epcms.remedy.model.RtuTask;
import cn.torronix.epcms.remedy.model.ThroughputRpt;
import cn.torronix.epcms.remedy.model.TimingSchedule;
import cn.torronix.epcms.remedy.model.WindowSchedule;
import cn.torronix.epcms.remedy.service.Subpart;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DotCardDaoImp implements DotCardDao {
	private int BatchSize = 1000;
	/**
	 * Keyed by template id. The setter replaces the whole map, and fetchDots throws for any id
	 * without an entry.
	 */
	private Map<Integer, Table> taskTableNames = new HashMap<Integer, Table>();
	private DataSource dataSource;

	@Override
	public List<Subpart> getSubparts() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("select DWDM, DWMC, ZDQYM from xt_dwdm where JB=?");
		List<Subpart> subparts = new ArrayList<Subpart>();
		Connection conn = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			prst = conn.prepareStatement(sb.toString());
			prst.setString(1, Subpart.JB_DQJ);
			rs = prst.executeQuery();
			while (rs.next()) {
				String dwdm = rs.getString(1);
				String dwmc = rs.getString(2);
				String zdqym = rs.getString(3);
				Subpart subpart = new Subpart(dwdm, dwmc, zdqym);
				subparts.add(subpart);
			}
		} finally {
			Utils.close(conn, prst, rs);
		}
		return subparts;
	}

	@Override
	public List<Rtu> getRtus() throws Exception {
		List<Rtu> rtus = new ArrayList<Rtu>();

		StringBuffer sb = new StringBuffer();
		// The left outer join keeps terminals that have no ZD_ZDSSGK row, and SJJSSJ is then null.
		// Only terminals in the five status values bound below are returned.
		sb.append("select zd.ZDJH, zd.DWDM, zd.ZDLJDZ, zd.ZT, zd.TXFS, gk.SJJSSJ");
		sb.append(" from ZC_ZDZC zd");
		sb.append(" left outer join ZD_ZDSSGK gk on(zd.zdjh=gk.zdjh)");
		sb.append(" where ZT=? or ZT=? or ZT=? or ZT=? or ZT= ?");//只要这些状态
		Connection conn = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			prst = conn.prepareStatement(sb.toString());
			prst.setString(1, Rtu.ZT_RUN);
			prst.setString(2, Rtu.ZT_UI);
			prst.setString(3, Rtu.ZT_UR);
			prst.setString(4, Rtu.ZT_FT);
			prst.setString(5, Rtu.ZT_STOP);
			rs = prst.executeQuery();
			while (rs.next()) {
				String zdjh = rs.getString(1);
				String dwdm = rs.getString(2);
				String rtua = rs.getString(3);
				String zt = rs.getString(4);
				String txfs = rs.getString(5);
				Date lastComm = rs.getTimestamp(6);
				// Stays 0 when no last-communication time exists.
				long lastCommL = 0;
				if (lastComm != null)
					lastCommL = lastComm.getTime();
				rtus.add(new Rtu(zdjh, rtua, dwdm, zt, txfs, lastCommL));
			}
		} finally {
			Utils.close(conn, prst, rs);
		}
		return rtus;
	}

	@Override
	public List<RtuTask> getRtuTasks() throws Exception {
		List<RtuTask> rtuTasks = new ArrayList<RtuTask>();
		StringBuffer sb = new StringBuffer();
		sb.append("select ZDJH, MBID, RWH from RW_ZDRW");
		Connection conn = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			prst = conn.prepareStatement(sb.toString());
			rs = prst.executeQuery();
			while (rs.next()) {
				String zdjh = rs.getString(1);
				// getInt returns 0 for a SQL NULL, so a missing MBID or RWH becomes 0.
				int mbid = rs.getInt(2);
				int rwh = rs.getInt(3);
				rtuTasks.add(new RtuTask(zdjh, mbid, rwh));
			}
		} finally {
			Utils.close(conn, prst, rs);
		}
		return rtuTasks;
	}

	@Override
	public void save(List<ThroughputRpt> rpts) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("insert into TJ_LDBZTJ(DWDM, TJRQ, MBID, ZDZS, ZDZC, YCDS, SCDS, BZCS, BZCG)");
		sb.append(" values(?,?,?,?,?,?,?,?,?)");
		Connection conn = null;
		PreparedStatement prst = null;
		try {
			conn = dataSource.getConnection();
			prst = conn.prepareStatement(sb.toString());

			// Parameters 1 to 9 follow the column order of the insert. getDate must be non-null,
			// and its time of day is kept in the Timestamp.
			for (ThroughputRpt rpt : rpts) {
				prst.setString(1, rpt.getDwdm());
				prst.setTimestamp(2, new Timestamp(rpt.getDate().getTime()));
				prst.setInt(3, rpt.getTemplateId());
				prst.setLong(4, rpt.getRtuNbr());
				prst.setLong(5, rpt.getRtuNbrHealth());
				prst.setLong(6, rpt.getDotNbr());
				prst.setLong(7, rpt.getDotArrived());
				prst.setLong(8, rpt.getRemedyNbr());
				prst.setLong(9, rpt.getRemedyArrived());

				prst.addBatch();// add batch
			}
			// The whole list goes in a single batch, and an empty list sends an empty batch.
			prst.executeBatch();// perform the creates
		} finally {
			Utils.close(conn, prst, null);
		}
	}

	@Override
	public List<BaseSchedule> getTaskSchedules(Integer taskId) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("select mb.mbid,mb.mbmc,mb.cyksjzsjdw,mb.cyksjzsjz,mb.cyjgsjdw,mb.cyjgsj");
		sb.append(",mb.bzcl,mb.dwdm");
		sb.append(" from mb_zdrw mb");
		// Templates are limited to unit Subpart.DWDM_TOP. Parameter 2 exists only when taskId is
		// non-null, and a null taskId returns every template of that unit.
		sb.append(" where mb.dwdm=?");
		if (taskId != null)
			sb.append(" and mb.mbid=?");
		Connection conn = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			prst = conn.prepareStatement(sb.toString());
			prst.setString(1, Subpart.DWDM_TOP);
			if (taskId != null)
				prst.setInt(2, taskId);
			rs = prst.executeQuery();
			// create must read the result set here, before finally closes it.
			return create(rs);
		} finally {
			Utils.close(conn, prst, rs);
		}
	}

	private List<BaseSchedule> create(ResultSet rs) throws Exception {
		List<BaseSchedule> schs = new ArrayList<BaseSchedule>();
		while (rs.next()) {
			Integer templateId = rs.getInt(1);
			String templateName = rs.getString(2);
			int gthBaseType = rs.getInt(3);
			int gthBase = rs.getInt(4);
			int gthIntervalType = rs.getInt(5);
			int gthInterval = rs.getInt(6);
			String bzcl = rs.getString(7);
			String dwdm = rs.getString(8);

			// A key=value rule (bzjg=..;bzsjfw=..;...) is a window schedule, anything else timed.
			BaseSchedule sch = bzcl != null && bzcl.contains("=") ? new WindowSchedule() : new TimingSchedule();
			sch.setTemplateId(templateId);
			sch.setTemplateName(templateName);
			sch.setGthBaseType(gthBaseType);
			sch.setGthBase(gthBase);
			sch.setGthIntervalType(gthIntervalType);
			sch.setGthInterval(gthInterval);
			sch.setDwdm(dwdm);
			sch.initSchedule(bzcl);
			schs.add(sch);
		}
		return schs;
	}

	public List<Dot> fetchDots(Subpart subpart, Integer templateId, Timestamp date) throws Exception {
		List<Dot> dots = new ArrayList<Dot>();
		// Fails with an Exception naming the template id, before any connection is opened.
		Table table = taskTableNames.get(templateId);
		if (table == null) {
			throw new Exception("applicationContext-remedy.xml文件中缺少模板配置,模板id:" + templateId);
		}
		String tableName = table.getName();
		String part = table.getPartion(date);
		StringBuffer sb = new StringBuffer();
		// The table name is the configured name with the subpart's getDwdm2 appended, so each
		// subordinate unit has its own table. A daily Table adds partition(part_ plus yyyyMMdd), a
		// monthly one part_ plus yyyyMM, and an unpartitioned one no clause.
		sb.append("select zd.ZDLJDZ, dt.SJSJ from ").append(tableName).append(subpart.getDwdm2());
		if (part != null) {
			sb.append(" partition(part_").append(part).append(")");
		}
		sb.append(" dt");
		sb.append(" inner join SB_RWSJZB zb on(zb.sjid=dt.sjid)");
		sb.append(" inner join ZC_ZDZC zd on(zd.zdjh=zb.zdjh)");
		// Exact equality, so only rows stamped at exactly this timestamp are returned. The same
		// timestamp picks the partition.
		sb.append(" where dt.sjsj = ?");

		Connection conn = null;
		PreparedStatement prst = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			prst = conn.prepareStatement(sb.toString());
			prst.setTimestamp(1, date);
			rs = prst.executeQuery();

			while (rs.next()) {
				String rtua = rs.getString(1);
				Date date1 = rs.getTimestamp(2);
				dots.add(new Dot(rtua, date1));
			}
		} finally {
			Utils.close(conn, prst, rs);
		}
		return dots;
	}

	public int getBatchSize() {
		return BatchSize;
	}

	public Map<Integer, Table> getTaskTableNames() {
		return taskTableNames;
	}

	public void setBatchSize(int batchSize) {
		BatchSize = batchSize;
	}

	public void setTaskTableNames(Map<Integer, Table> taskTableNames) {
		this.taskTableNames = taskTableNames;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

}
