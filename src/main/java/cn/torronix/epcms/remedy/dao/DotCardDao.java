package cn.torronix.epcms.remedy.dao;

import cn.torronix.epcms.remedy.dao.jdbc.Dot;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.Rtu;
import cn.torronix.epcms.remedy.model.RtuTask;
import cn.torronix.epcms.remedy.model.ThroughputRpt;
import cn.torronix.epcms.remedy.service.Subpart;

import java.sql.Timestamp;
import java.util.List;

/**
 * 模板访问的数据库操作
 *
 */
public interface DotCardDao {

	/**
	 * Every method here hits the database and propagates failures as Exception rather than
	 * returning partial results.
	 */
	List<RtuTask> getRtuTasks() throws Exception;

	List<BaseSchedule> getTaskSchedules(Integer taskId) throws Exception;

	/**
	 * 采集下级单位的点卡数据
	 * @param subpart
	 * @param templateId
	 * @param date
	 * @return
	 * @throws Exception
	 */
	List<Dot> fetchDots(Subpart subpart, Integer templateId, Timestamp date) throws Exception;

	List<Subpart> getSubparts() throws Exception;

	/**
	 * Terminals without a last-communication time carry 0 in the implementation.
	 */
	List<Rtu> getRtus() throws Exception;

	/**
	 * statistic and save throughput report
	 * @param rpts
	 * @throws Exception
	 */
	void save(List<ThroughputRpt> rpts) throws Exception;

}
