/*
 * Keeps the dot state of every terminal for one template and one day in a single map, which all
 * methods share. mergeTaskDot carries filled dots over from an older card. setDot records arriving
 * data. scan collects the terminals whose dots are still empty at given gather points into one
 * ScannedTable per gather time, counting a remedy attempt on each. encode and decode move the card
 * to and from a binary stream. The counters sum over all terminals, and profile prints the card
 * together with the last scan that scan recorded.
 */
package cn.torronix.epcms.remedy.model;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.exception.TaskDotNotExistException;
import cn.torronix.epcms.remedy.service.Subpart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Dot table of one template for one day (theDay, epoch millis), with one TaskDot per terminal
 * keyed by rtua; a card read by decode keys them by zdjh, as the format carries no rtua.
 */
public class DotCard {
	private static Logger log = Logger.getLogger(DotCard.class.getName());
	private Subpart subpart;
	private Integer templateId;
	private long theDay;
	private int dotLen;
	private String key;

	/**
	 * Both arrays stay null until the first scan. After that, lastScaned holds the gather minutes
	 * and lastScanedIndex the point indexes of the most recent scan; profile prints them.
	 */
	private int[] lastScaned = null;
	private int[] lastScanedIndex = null;
	
	/**
	 * Status text printed by profile; it holds a waiting message until setInitedInfo replaces it.
	 */
	private String initedInfo = "请等待开始...";
	
	private Map<String, TaskDot> taskDots = new HashMap<String, TaskDot>();// key=rtua

	public void mergeTaskDot(TaskDot oldTaskDot) {
		// The old dot is matched by rtua. Only dots that are empty here but filled in the old card
		// are copied, so data already on the new card is never overwritten, and terminals missing
		// from the new card are dropped.
		TaskDot taskDot = taskDots.get(oldTaskDot.getRtua());
		if (taskDot == null) {
			if (log.isInfoEnabled()) {
				log.info("新打点表已无该终端，zdjh=" + oldTaskDot.getZdjh() + ",rtua=" + oldTaskDot.getRtua());
			}
			return;
		}
		// dotLen不一致时不合并
		if (oldTaskDot.getDotLen() == dotLen) {
			for (int i = 0; i < dotLen; i++) {
				if (taskDot.isNull(i) && !oldTaskDot.isNull(i)) {
					// An old normal dot stays normal and any other filled dot becomes a remedy
					// dot; the old remedy count is carried over with it.
					byte dotState = TaskDot.DOT_NULL;
					if (oldTaskDot.isNormal(i))
						dotState = TaskDot.DOT_NORMAL;
					else
						dotState = TaskDot.DOT_REMEDY;
					taskDot.setDot(i, oldTaskDot.getRemedy(i), dotState);
				}
			}
		}
	}

	/**
	 * 打点
	 * 
	 * @param rtua
	 * @param dotIndex
	 *            对应模板的采集点
	 * @param partState
	 * @param dataTime
	 * @throws TaskDotNotExistException
	 */
	public void setDot(String rtua, int dotIndex, byte partState, Date dataTime) throws TaskDotNotExistException {
		// An rtua that is not on the card is only logged, and the method returns without a dot
		// being set.
		TaskDot taskDot = taskDots.get(rtua);
		if (taskDot == null) {
			if (log.isInfoEnabled()) {
				log.info("打点异常,打点表:" + subpart.getName() + "," + this.getKey() + "不存在终端,rtua:" + rtua + ",数据时间:" + Utils.format(dataTime, Utils.Sdf_D19));
			}
			return;
		}

		taskDot.setDot(dotIndex, partState);
		// Recording a dot refreshes the terminal's last communication time, which scan uses for
		// its health check.
		if (null != taskDot.getRtu()) {
			taskDot.getRtu().setLastComm(System.currentTimeMillis());
		}
	}

	/**
	 * indexs are gather-point indexes into gthMinutes, which maps each point to its minute of the
	 * day. For each point, every terminal whose dot is still empty is added to that time's table
	 * and gets addRemedy(index). A terminal whose Rtu fails the Utils.isHealth check against now
	 * is skipped and not counted. A TaskDot with no Rtu is always included. Tables that end up
	 * with no terminals are left out of the result.
	 */
	public List<ScannedTable> scan(int[] indexs, int[] gthMinutes) {
		List<ScannedTable> scans = new ArrayList<ScannedTable>();
		lastScaned = new int[indexs.length];
		long now = System.currentTimeMillis();
		for (int i = 0; i < indexs.length; i++) {
			int index = indexs[i];
			// 采集时刻
			Date gth = new Date(this.theDay + gthMinutes[index] * 60 * 1000);
			ScannedTable st = new ScannedTable();
			st.setTime(gth);
			for (TaskDot taskDot : taskDots.values()) {
				if (taskDot.isNull(index)) {
					Rtu rtu = taskDot.getRtu();
					if (rtu != null) {
						if (!Utils.isHealth(rtu.getLastComm(), now)) {
							if (log.isDebugEnabled()) {
								log.debug("终端" + rtu.getRtua() + "通信故障，取消对改终端补召");
							}
							continue;
						}
					}
					st.getTaskDots().add(taskDot);
					taskDot.addRemedy(index);
				}
			}
			if (st.getTaskDots().size() > 0)
				scans.add(st);
			// The minute is recorded even when no table was added for this point.
			lastScaned[i] = gthMinutes[index];
		}
		this.lastScanedIndex=indexs;
		return scans;
	}

	public String getKey() {
		// The key is built once and cached, so setting templateId or theDay afterwards does not
		// change it.
		if (key == null) {
			key = Utils.getDotCardKeyOfDay(this.getTemplateId(), new Date(theDay));
		}
		return key;
	}

	public TaskDot getTaskDot(String rtua) {
		return taskDots.get(rtua);
	}

	public void putTaskDot(TaskDot taskDot) {
		taskDots.put(taskDot.getRtua(), taskDot);
	}

	public Map<String, TaskDot> getTaskDots() {
		return taskDots;
	}

	public int getDotLen() {
		return dotLen;
	}

	public void setDotLen(int dotLen) {
		this.dotLen = dotLen;
	}

	public long getTheDay() {
		return theDay;
	}

	public void setTheDay(long theDay) {
		this.theDay = theDay;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	/**
	 * Reads, in order: an 8-byte theDay, a 4-byte templateId and a 4-byte entry count, stopping
	 * there when the count is 0. Otherwise it reads a 4-byte dotLen, a single 4-byte zdjh byte
	 * length shared by every entry, and then each TaskDot. Entries are keyed by zdjh, not rtua.
	 */
	public void decode(InputStream in) throws IOException {
		byte[] bs = new byte[8];
		in.readNBytes(bs, 0, bs.length);
		this.theDay = Utils.BytesToLong(bs, 0);
		bs = new byte[4];
		in.readNBytes(bs, 0, bs.length);
		this.templateId = Utils.BytesToInt(bs, 0);
		bs = new byte[4];
		in.readNBytes(bs, 0, bs.length);
		int nbrOfTaskDot = Utils.BytesToInt(bs, 0);
		if (nbrOfTaskDot == 0) {
			return;
		}
		bs = new byte[4];
		in.readNBytes(bs, 0, bs.length);
		this.dotLen = Utils.BytesToInt(bs, 0);
		bs = new byte[4];
		in.readNBytes(bs, 0, bs.length);
		int zdjhLen = Utils.BytesToInt(bs, 0);
		for (int i = 0; i < nbrOfTaskDot; i++) {
			TaskDot dot = new TaskDot();
			dot.decode(in, dotLen, zdjhLen);
			taskDots.put(dot.getZdjh(), dot);
		}
	}

	/**
	 * Writes the same layout that decode reads. The zdjh length comes from the first TaskDot only,
	 * since the loop breaks after one, so every zdjh must have the same byte length in the
	 * platform default charset for decode to read the entries back.
	 */
	public void encode(OutputStream out) throws IOException {
		out.write(Utils.LongToBytes(this.theDay));
		out.write(Utils.IntToBytes(templateId));
		out.write(Utils.IntToBytes(taskDots.size()));
		if (taskDots.size() == 0) {
			return;
		}
		out.write(Utils.IntToBytes(dotLen));
		for (Iterator<TaskDot> iterator = taskDots.values().iterator(); iterator.hasNext();) {
			TaskDot dot = iterator.next();
			int zdjhLen = dot.getZdjh().getBytes().length;
			out.write(Utils.IntToBytes(zdjhLen));
			break;
		}
		for (TaskDot dot : taskDots.values()) {
			dot.encode(out);
		}
	}

	public void profile(PrintStream out, boolean simple) throws Exception {
		// The full form also prints every terminal's dots and a legend before the summary lines.
		if (!simple) {
			for (TaskDot dot : taskDots.values()) {
				dot.profile(out);
			}
			out.println("值说明:[空(0)/正常采集(1)/补召采集(2)/未知(-1),补召次数]");
		}
		out.println("日期:" + Utils.Sdf_D8.format(new Date(theDay)) + ",模板Id:" + templateId);
		out.println("终端数:" + taskDots.size() + ",日采样点数:" + dotLen + ",上次扫描分钟:" + Utils.intArrayToStr(lastScaned)+",扫描下标:"+Utils.intArrayToStr(lastScanedIndex));
		out.println("初始化信息:"+initedInfo);
		out.println(".");
	}
	
	public int getDotNbr(){
		// Total dot slots on the card: for example, 100 terminals with 96 points each gives 9600.
		return taskDots.size()*dotLen;
	}
	
	public int getDotArrived(){
		int dotArrived=0;
		for (TaskDot taskDot : taskDots.values()) {
			dotArrived+=taskDot.getDotArrived();
		}
		return dotArrived;
	}
	
	public int getRemedyArrived(){
		int remedyArrived=0;
		for (TaskDot taskDot : taskDots.values()) {
			remedyArrived+=taskDot.getRemedyArrived();
		}
		return remedyArrived;
	}
	
	public int getRemedyNbr(){
		int remedyNbr=0;
		for (TaskDot taskDot : taskDots.values()) {
			remedyNbr+=taskDot.getRemedyNbr();
		}
		return remedyNbr;
	}

	public Subpart getSubpart() {
		return subpart;
	}

	public void setSubpart(Subpart subpart) {
		this.subpart = subpart;
	}

	public int[] getLastScaned() {
		return lastScaned;
	}

	public int[] getLastScanedIndex() {
		return lastScanedIndex;
	}

	public void setLastScaned(int[] lastScaned) {
		this.lastScaned = lastScaned;
	}

	public void setLastScanedIndex(int[] lastScanedIndex) {
		this.lastScanedIndex = lastScanedIndex;
	}

	public String getInitedInfo() {
		return initedInfo;
	}

	public void setInitedInfo(String initedInfo) {
		this.initedInfo = initedInfo;
	}

}
