/*
 * Lists the terminals that still need a remedy read at one gather time, and merge turns them into
 * read requests grouped by task number.
 */
package cn.torronix.epcms.remedy.model;

import cn.torronix.epcms.remedy.Utils;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScannedTable {
	//采集时刻
	private Date time;
	private List<TaskDot> taskDots = new ArrayList<TaskDot>();

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * 按任务号合并所有终端补召指令
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<FaalReadTaskDataRequest> merge() throws Exception {
		// Groups terminal numbers by rwh in list order and keeps duplicates, so one request per
		// distinct rwh comes out.
		Map<Integer, List<String>> temp = new HashMap<Integer, List<String>>();
		for (int i = 0; i < taskDots.size(); i++) {
			TaskDot taskDot = taskDots.get(i);
			String zdjh = taskDot.getZdjh();
			Integer rwh = taskDot.getRwh();

			List<String> zdjhs = temp.get(rwh);
			if (zdjhs == null) {
				zdjhs = new ArrayList<String>();
				temp.put(rwh, zdjhs);
			}
			zdjhs.add(zdjh);
		}
		List<FaalReadTaskDataRequest> requests = new ArrayList<FaalReadTaskDataRequest>();
		for (Iterator<Integer> rwhs = temp.keySet().iterator(); rwhs.hasNext();) {
			Integer rwh = rwhs.next();
			List<String> zdjhs = temp.get(rwh);

			// Each request reads a single point starting at the gather time.
			FaalReadTaskDataRequest req = new FaalReadTaskDataRequest();
			req.setStartTime(time);
			req.setCount(1);
			req.setFrequence(1);

			req.setTaskNum(String.valueOf(rwh));
			req.setRtuIds(zdjhs);
			List<Long> cmdIds = new ArrayList<Long>();
			// One command id of 0 is added per terminal so that the id list lines up by position
			// with the terminal list.
			for (int i = 0; i < zdjhs.size(); i++) {
				cmdIds.add(0L);
			}
			req.setCmdIds(cmdIds);
			requests.add(req);
		}
		return requests;
	}

	public List<TaskDot> getTaskDots() {
		return taskDots;
	}

	public void setTaskDots(List<TaskDot> taskDots) {
		this.taskDots = taskDots;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Utils.format(time, Utils.Sdf_D19));
		int i = 0;
		for (TaskDot taskDot : taskDots) {
			sb.append(taskDot.getZdjh()).append(",");
			// The test uses i before it is incremented, so a newline follows the 1st, 21st, 41st
			// terminal and so on. The time is written with no separator before the first terminal.
			if (i++%20==0) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

}
