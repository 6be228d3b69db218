/*
 * Holds one region's terminals and its per-day dot cards, which record which collection points of
 * each task have arrived. initDotCard builds a day's card from the current terminals that carry
 * the schedule's task, and merges in any card already stored under the same key. setDot records
 * arrivals into a card. scan checks the previous day's and/or the current day's card for missing
 * points, hands the gaps to DotCardManager as read-task requests, and returns how many were
 * missing. statiThroughput and profile report per-card counts and terminal health for one date.
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.Rtu;
import cn.torronix.epcms.remedy.model.RtuTask;
import cn.torronix.epcms.remedy.model.ScannedTable;
import cn.torronix.epcms.remedy.model.ScanningRange;
import cn.torronix.epcms.remedy.model.TaskDot;
import cn.torronix.epcms.remedy.model.ThroughputRpt;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 地区单元：管理该地区的终端与打点表
 * 
 */
public class Subpart {
	private static Logger log = Logger.getLogger(Subpart.class.getName());

	public static final String	JB_SJ	= "02";
	public static final String	JB_DQJ	= "03";
	public static final String	JB_XSJ	= "04";
	public static final String	DWDM_TOP= "33101";

	private String				dwdm;
	private String				dwdm2;
	private String				name;
	private String				zdqym;
	/**
	 * Makes replacing rtus in setRtus and iterating it in initDotCard exclusive; other readers of
	 * rtus and all access to dotCards do not take this lock.
	 */
	private Object				lock	= new Object();
	private Map<String, Rtu>	rtus	= new HashMap<String, Rtu>();
	private Date				lastUpdated;

	private Map<String, DotCard>	dotCards	= new HashMap<String, DotCard>();

	public Subpart(String dwdm, String name, String zdqym) {
		this.dwdm = dwdm;
		// Takes the characters at index 3 and 4 of dwdm, so dwdm needs at least five characters or
		// substring throws; for DWDM_TOP "33101" this gives "01".
		this.dwdm2 = dwdm.substring(3,5);
		this.name = name;
		this.zdqym = zdqym;
	}

	public Rtu getRtu(String rtua) {
		return rtus.get(rtua);
	}

	public DotCard getDotCard(String dotCardKey) {
		return dotCards.get(dotCardKey);
	}

	public Map<String, DotCard>	getDotCards() { return dotCards; }

	public DotCard initDotCard(BaseSchedule schedule, Date day) {
		// Truncates the day to local midnight, so every call for the same date stores the same
		// theDay on the card.
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		DotCard dotCard = new DotCard();
		dotCard.setSubpart(this);
		dotCard.setTemplateId(schedule.getTemplateId());
		dotCard.setTheDay(c.getTimeInMillis());
		dotCard.setDotLen(schedule.getDotLen());
		Rtu rtu;
		RtuTask rtuTask;
		synchronized(lock) {
			for(Iterator<Rtu> iter = rtus.values().iterator(); iter.hasNext();) {
				rtu = iter.next();
				rtuTask = rtu.getRtuTask(schedule.getTemplateId());
				// Terminals with no task for this template get no TaskDot, so they are left out of
				// the card and its throughput figures.
				if(rtuTask == null) continue;
				TaskDot taskDot = new TaskDot(rtu.getZdjh(), rtu.getRtua(), rtuTask.getRwh(), schedule.getDotLen());
				taskDot.setRtu(rtu);
				dotCard.putTaskDot(taskDot);
			}
		}

		String key = dotCard.getKey();
		// A card already stored under the same key is replaced, but first each of its TaskDots is
		// passed to mergeTaskDot on the new card, so re-initialising a day carries its recorded
		// state forward.
		DotCard oldDotCard = dotCards.remove(key);
		if(oldDotCard != null) {
			for(Iterator<TaskDot> iter = oldDotCard.getTaskDots().values().iterator(); iter.hasNext(); ) {
				TaskDot oldTaskDot = iter.next();
				dotCard.mergeTaskDot(oldTaskDot);
			}
		}
		dotCards.put(key, dotCard);
		return dotCard;
	}
	
	/**
	 * 缺点扫描
	 * @param range			缺点扫描模板
	 * @param schedule		任务计划
	 * @param fireTime		触发时间
	 * @return				遗漏点数
	 * @throws Exception
	 */
	public int scan(ScanningRange range, BaseSchedule schedule, Date fireTime) throws Exception {
		int nbr = 0;
		// Either part of the range may be null. preRange scans the card for the day before
		// fireTime and range scans the card for fireTime's own day, and the two missing counts are
		// added together.
		if(range.getPreRange() != null) {
			String dotCardKey = Utils.getDotCardKeyOfPreviousDay(schedule.getTemplateId(), fireTime);
			nbr += scan(dotCardKey, range.getPreRange(), schedule.getGatherTimes());
		}

		if(range.getRange() != null) {
			String dotCardKey = Utils.getDotCardKeyOfDay(schedule.getTemplateId(), fireTime);
			nbr += scan(dotCardKey, range.getRange(), schedule.getGatherTimes());
		}
		return nbr;
	}
	/**
	 * When no card exists for the key, this returns 0 and only logs at debug level; otherwise the
	 * card picks the gaps at the given indexes and postRemedy queues the requests.
	 */
	public int scan(String dotCardKey, int[] indexs, int[] gthMinutes) throws Exception{
		int nbr = 0;
		DotCard dotCard = getDotCard(dotCardKey);
		if(dotCard != null) {
			List<ScannedTable> tables = dotCard.scan(indexs, gthMinutes);
			nbr = postRemedy(tables);
			log.info(name+"扫描结束，打点表:" + dotCardKey + "，下标:"+Utils.intArrayToStr(indexs)+"，漏点数:"+nbr);
		}else{
			if(log.isDebugEnabled())
				log.debug("打点表不存在,地区："+name +";打点表："+dotCardKey);
		}
		return nbr;
	}

	private int postRemedy(List<ScannedTable> scannedTables) throws Exception {
		if(scannedTables.size() == 0)
			return 0;
		int nbr = 0;
		for(ScannedTable table : scannedTables) {
			List<FaalReadTaskDataRequest> requests = table.merge();
			DotCardManager.getInstance().putRequest(requests);
			if(log.isDebugEnabled()) {
				for(FaalReadTaskDataRequest req : requests) {
					log.debug("准备发送命令,startTime:"+Utils.format(req.getStartTime(), Utils.Sdf_D19)
							+",taskNum:"+req.getTaskNum()
							+",count:"+req.getCount()
							+",frequence:"+req.getFrequence()
							+",终端数目:"+req.getRtuIds().size());
				}
			}
			// The count added is the number of task dots in each scanned table, not the number of
			// requests that merge produced.
			nbr += table.getTaskDots().size();
		}

		return nbr;
	}

	public void setDot(String dotCardKey, String rtua, int dotIndex, byte dotState, Date dataTime) throws Exception {
		DotCard dotCard = dotCards.get(dotCardKey);
		if(dotCard == null) {
			if(log.isInfoEnabled()) {
				log.info("打点异常，"+name+"不存在打点表:"+dotCardKey+",rtua:"+rtua+",数据时间:"+Utils.format(dataTime, Utils.Sdf_D19));
			}
			return;
		}
		// Valid indexes run from 0 to dotLen-1; with dotLen 96, an index of 96 is logged and
		// dropped.
		if(dotIndex < 0 || dotIndex >= dotCard.getDotLen()) {
			if(log.isInfoEnabled()) {
				log.info("打点错误，打点下标:"
						+dotIndex+"越界,"+this.getName()+"打点表"+dotCard.getKey()
						+"["+0+","+(dotCard.getDotLen()-1)+"],数据,rtua:"+rtua+"时间:"+Utils.format(dataTime, Utils.Sdf_D19));
			}
			return;
		}
		dotCard.setDot(rtua, dotIndex, dotState, dataTime);
	}

	public List<ThroughputRpt> statiThroughput(int year, int month, int day) {
		List<ThroughputRpt>	rpts = new ArrayList<ThroughputRpt>();
		// Matches cards by the local calendar date of theDay. month is Calendar's zero-based
		// month, so 0 means January, and profile passes Calendar.MONTH directly.
		for(DotCard dotCard : dotCards.values()) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dotCard.getTheDay());
			if(cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == day) {
				ThroughputRpt rpt = new ThroughputRpt();
				rpt.setDwdm(this.getDwdm());
				rpt.setDate(cal.getTime());
				rpt.setRtuNbr(dotCard.getTaskDots().size());
				rpt.setTemplateId(dotCard.getTemplateId());
				rpt.setDotNbr(dotCard.getDotNbr());
				rpt.setDotArrived(dotCard.getDotArrived());
				rpt.setRemedyNbr(dotCard.getRemedyNbr());
				rpt.setRemedyArrived(dotCard.getRemedyArrived());
				rpts.add(rpt);
				int rtuNbrHealthOfDotCard = 0;
				long now = System.currentTimeMillis();
				Set<String> rtuaKeys = dotCard.getTaskDots().keySet();
				Rtu rtu;
				// Health is checked against the current rtus map; a terminal that is in the card
				// but no longer in the map is logged as an error and not counted.
				for(String rtua : rtuaKeys) {
					rtu = rtus.get(rtua);
					if(rtu != null) {
						if(Utils.isHealth(rtu.getLastComm(), now))
							rtuNbrHealthOfDotCard++;
					}else{
						log.error("打点表内的终端，地区容器内不存在");
					}
				}
				rpt.setRtuNbrHealth(rtuNbrHealthOfDotCard);
			}
		}
		return rpts;
	}

	public String getDwdm2() {
		return dwdm2;
	}

	public void setDwdm2(String dwdm2) {
		this.dwdm2 = dwdm2;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getZdqym() {
		return zdqym;
	}
	public void setZdqym(String zdqym) {
		this.zdqym = zdqym;
	}

	public String getDwdm() {
		return dwdm;
	}

	public void setDwdm(String dwdm) {
		this.dwdm = dwdm;
	}

	public long	getRtuNbr() { return rtus.size(); }

	public long		getRtuHealthNbr() {
		long nbr = 0;
		// One timestamp is taken for the whole loop, so every terminal's last communication is
		// judged against the same moment.
		long now = System.currentTimeMillis();
		for(Iterator<Rtu> iter = rtus.values().iterator(); iter.hasNext(); ) {
			Rtu rtu = iter.next();
			if(Utils.isHealth(rtu.getLastComm(), now))
				nbr++;
		}
		return nbr;
	}

	public void profile(PrintStream out, Date date) throws Exception {
		out.println(name+",区域码:"+zdqym+",单位代码:"+dwdm);
		out.println("终端总数:" + rtus.size()+",正常运行数:"+getRtuHealthNbr()
				+",最近RTU更新："+Utils.format(lastUpdated, Utils.Sdf_D19));
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		List<ThroughputRpt> rpts = statiThroughput(year, month, day);
		for(ThroughputRpt rpt : rpts) {
			out.println(rpt.toString());
		}
	}

	/**
	 * Stores the caller's map by reference. lastUpdated is set after the swap, and profile prints
	 * it.
	 */
	public void setRtus(Map<String, Rtu> rtus) {
		synchronized(lock) {
			this.rtus = rtus;
		}
		lastUpdated = new Date();
		log.info(name + ",终端数"+getRtuNbr()+";采集终端数:"+getRtuHealthNbr());
    }
	public Map<String, Rtu> getRtus() { return rtus; }
}
