/*
 * Describes one terminal: its asset number zdjh, logical address rtua, unit code, state code,
 * communication mode, and the time it last communicated in epoch millis. DotCard.setDot refreshes
 * that time, and DotCard.scan checks it. Each terminal also holds a set of RtuTask links, which
 * contain and getRtuTask look up by template id. profile prints the terminal followed by its
 * tasks.
 */
package cn.torronix.epcms.remedy.model;

import cn.torronix.epcms.remedy.Utils;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 终端
 */
public class Rtu {
	public static final String ZT_RUN = "05";
	public static final String ZT_UI = "06";
	public static final String ZT_UR = "10";
	public static final String ZT_FT = "11";
	public static final String ZT_STOP = "12";

	private String zdjh;// 终端资产号
	private String rtua;// 逻辑地址
	private String dwdm;
	private String zdzt;
	private String txfs;
	private long lastComm;//最后通信时间

	/**
	 * HashSet relies on RtuTask equality, which covers zdjh and templateId only.
	 */
	private Set<RtuTask> rtuTasks = new HashSet<RtuTask>();

	public Rtu(String zdjh, String rtua, String dwdm, String zdzt, String txfs, long lastComm) {
		super();
		this.zdjh = zdjh;
		this.rtua = rtua;
		this.dwdm = dwdm;
		this.zdzt = zdzt;
		this.txfs = txfs;
		this.lastComm = lastComm;
	}

	public String getZdjh() {
		return zdjh;
	}

	public String getTxfs() {
		return txfs;
	}

	public void setZdjh(String zdjh) {
		this.zdjh = zdjh;
	}

	public void setTxfs(String txfs) {
		this.txfs = txfs;
	}

	public String getDwdm() {
		return dwdm;
	}

	public void setDwdm(String dwdm) {
		this.dwdm = dwdm;
	}

	public String getRtua() {
		return rtua;
	}

	public void setRtua(String rtua) {
		this.rtua = rtua;
	}

	public String getZdzt() {
		return zdzt;
	}

	public void setZdzt(String zdzt) {
		this.zdzt = zdzt;
	}

	public long getLastComm() {
		return lastComm;
	}

	public void setLastComm(long lastComm) {
		this.lastComm = lastComm;
	}

	public Set<RtuTask> getRtuTasks() {
		return rtuTasks;
	}

	public void setRtuTasks(Set<RtuTask> rtuTasks) {
		this.rtuTasks = rtuTasks;
	}

	public void putRtuTask(RtuTask rtuTask) {
		// HashSet.add keeps an element that is already present, so a second task with the same
		// zdjh and templateId but a different rwh is ignored and the first rwh stays.
		this.rtuTasks.add(rtuTask);
	}

	/**
	 * 是否包含该任务
	 * 
	 * @param templateId
	 * @return
	 */
	public boolean contain(Integer templateId) {
		// Matches on templateId alone, ignoring zdjh. Every stored task must have a non-null
		// templateId, since equals is called on it.
		for (Iterator<RtuTask> iterator = rtuTasks.iterator(); iterator.hasNext();) {
			RtuTask rtuTask = iterator.next();
			if (rtuTask.getTemplateId().equals(templateId)) {
				return true;
			}
		}
		return false;
	}

	public RtuTask getRtuTask(Integer templateId) {
		// Returns the first match in set iteration order, or null when no task has this template.
		for (Iterator<RtuTask> iterator = rtuTasks.iterator(); iterator.hasNext();) {
			RtuTask rtuTask = iterator.next();
			if (rtuTask.getTemplateId().equals(templateId)) {
				return rtuTask;
			}
		}
		return null;
	}

	public void profile(PrintStream out) throws Exception {
		out.println("局号:" + zdjh + ",逻辑地址:" + rtua + ",状态:" + zdzt + ",通信方式:" + txfs+",最近上报数据:"+Utils.format(new Date(lastComm), Utils.Sdf_D19));
		// The first task opens the bracket after a tab, and each later one closes the previous
		// bracket and opens a new one.
		boolean first = true;
		for (Iterator<RtuTask> iterator = rtuTasks.iterator(); iterator.hasNext();) {
			RtuTask rtuTask = iterator.next();
			if(first){
				first=false;
				out.print("\t任务:["+"模板id:" + rtuTask.getTemplateId() + ",任务号:" + rtuTask.getRwh());
			}else{
				out.print("],["+"模板id:" + rtuTask.getTemplateId() + ",任务号:" + rtuTask.getRwh());
			}
		}
		out.println("]");
	}
}
