/*
 * Configures a timed remedy schedule: initSchedule turns a comma-separated rule into cumulative
 * minute offsets, sets a once-a-minute Quartz cron, and builds the day's sampling times as minutes
 * of the day from the inherited gathering settings. getScanRange steps back from a scan time by
 * each offset and maps the results to point indexes, split into today's and yesterday's ranges.
 * isRemedyScheChanged compares only the offset rules, and profile prints the settings with the
 * live scan trigger held by ScheduleManager. minutes must be filled by initSchedule or setMinutes
 * before getScanRange runs.
 */
package cn.torronix.epcms.remedy.model;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * 定时补召
 */
public class TimingSchedule extends BaseSchedule
{
	/**
	 * 补召规则：由逗号分隔的分钟差值逐项累加得到，单位是分钟
	 */
	private int[] minutes;

	/**
	 * Parse failures only clear active, but the gathering checks below run regardless and throw on
	 * bad settings; a gthInterval of zero makes the first modulo throw ArithmeticException.
	 */
	@Override
	public void initSchedule(String bzcl) throws Exception
	{
		try
		{
			if (bzcl == null || bzcl.trim().length() == 0)
			{
				this.active = false;
			}
			else
			{
				String[] ss = bzcl.split(",");
				minutes = new int[ss.length];
				int m = 0;
				int n = 0;
				for (int i = 0; i < ss.length; ++i)
				{
					String s = ss[i].trim();
					if (s.length() == 0)
						continue;
					try
					{
						// Offsets accumulate: "5,10,15" yields 5, 15, 30; a skipped entry adds
						// nothing, so "5,x,10" yields 5, 15.
						m += Integer.parseInt(s);
					}
					catch (Exception e)
					{
						continue;
					}
					minutes[n++] = m;
				}
				// empty or non-numeric entries leave no slot behind
				minutes = Arrays.copyOf(minutes, n);

				// 每分钟执行一次扫描
				this.quartzCronExpression = "0 0/1 * * * ?";
				this.active = true;
			}
		}
		catch (Exception e)
		{
			this.active = false;
		}

		// For minute intervals the interval must divide the 1440 minutes of a day and the base
		// must be smaller. Example: interval 15, base 5 gives 96 points at minutes 5, 20, 35 and
		// so on.
		if (this.gthIntervalType == Utils.TIME_TYPE_02)
		{
			if ((24 * 60) % this.gthInterval != 0)
				throw new Exception(
						this.templateName
								+ ",采样时间间隔值应能整除24*60。单位:"
								+ this.gthIntervalType
								+ ",值:"
								+ gthInterval);
			if (this.gthBaseType > this.gthIntervalType)
				throw new Exception(
						this.templateName
								+ ",采样时间基准单位应小于与间隔单位相同。间隔单位:"
								+ this.gthIntervalType + ",基准单位:"
								+ this.gthBaseType);
			if (this.gthBase >= this.gthInterval)
				throw new Exception(
						this.templateName + ",采样时间基准值应小于间隔值。间隔值:"
								+ this.gthInterval + ",基准值:"
								+ this.gthBase);

			this.dotLen = (24 * 60) / this.gthInterval;
			this.gatherTimes = new int[dotLen];

			for (int i = 0; i < this.dotLen; ++i)
			{
				this.gatherTimes[i] = (i * this.gthInterval) + this.gthBase;
			}
		}
		else if (this.gthIntervalType == Utils.TIME_TYPE_03)
		{
			// For hour intervals the interval must divide 24 and the base must fall inside one
			// interval. Example: interval 4 gives 6 points, each 240 minutes apart, starting at
			// the minute value Utils.toMinute returns for the base.
			if (24 % this.gthInterval != 0)
				throw new Exception(
						this.templateName
								+ ",采样时间间隔值应能整除24。单位:"
								+ this.gthIntervalType
								+ ",值:"
								+ gthInterval);
			if (this.gthBaseType != Utils.TIME_TYPE_02 && this.gthBaseType != Utils.TIME_TYPE_03)
				throw new Exception(
						this.templateName
								+ ",采样时间基准单位应为分钟或者小时。间隔单位:"
								+ this.gthIntervalType + ",基准单位:"
								+ this.gthBaseType);
			if (this.gthBaseType == Utils.TIME_TYPE_03 && this.gthBase >= this.gthInterval)
				throw new Exception(
						this.templateName + ",采样时间基准值应小于间隔值，基准单位:"
								+ this.gthBaseType + ",基准值:"
								+ this.gthBase);
			if (this.gthBaseType == Utils.TIME_TYPE_02 && this.gthBase >= 60)
				throw new Exception(this.templateName
						+ ",采样时间基准值应小于60分钟，基准单位:"
						+ this.gthBaseType + ",基准值:"
						+ this.gthBase);

			this.dotLen = 24 / this.gthInterval;
			int minute = Utils.toMinute(this.gthBaseType, this.gthBase);

			this.gatherTimes = new int[dotLen];
			for (int i = 0; i < this.dotLen; ++i)
			{
				this.gatherTimes[i] = (i * this.gthInterval * 60) + minute;
			}
		}
		else if (this.gthIntervalType == Utils.TIME_TYPE_04)
		{
			// Only one point per day is accepted, placed at the converted base.
			if (this.gthInterval != 1)
				throw new Exception(this.templateName + ",目前不支持多天采一点");
			this.gatherTimes = new int[1];
			int minute = Utils.toMinute(this.gthBaseType, this.gthBase);
			this.gatherTimes[0] = minute;
			this.dotLen = 1;
		}
		else if (this.gthIntervalType == Utils.TIME_TYPE_05)
		{
			// Interval type 05 is rejected; any other unlisted type leaves dotLen and gatherTimes
			// as they were.
			throw new Exception(this.templateName + ",请等待算法实现...");
		}
	}

	/**
	 * 按补召规则计算要扫描的采样点索引，跨天的采样点放入昨日范围
	 * 
	 * @param time 扫描时间
	 * @return 扫描范围
	 */
	@Override
	public ScanningRange getScanRange(Date time)
	{
		ScanningRange r = new ScanningRange();

		Calendar c = Calendar.getInstance();
		List<Integer> preTemp = new ArrayList<Integer>();
		List<Integer> temp = new ArrayList<Integer>();

		int day;
		// A blank rule leaves minutes null, so this loop needs a parsed rule. Every offset is
		// measured back from the scan time itself, not from the previous step.
		for (int i = 0; i < this.minutes.length; ++i)
		{
			c.setTime(time);
			day = c.get(Calendar.DAY_OF_MONTH);
			int minute = this.minutes[i];
			c.add(Calendar.MINUTE, -minute);
			int dayAfter = c.get(Calendar.DAY_OF_MONTH);
			int minuteOfDay = c.get(Calendar.HOUR_OF_DAY) * 60
					+ c.get(Calendar.MINUTE);

			// 转换为idx
			int index = this.timeToIndex(minuteOfDay);
			if (index != -1)
			{
				// Only the day of month is compared. Example: a scan at 00:10 with offsets 5 and
				// 15 checks 00:05 today and 23:55 yesterday, the latter going into the
				// previous-day range; offsets mapped to -1 are dropped.
				if (day != dayAfter)
					preTemp.add(index);
				else
					temp.add(index);
			}
		}

		if (preTemp.size() > 0)
		{
			r.setTwoRange(true);
			int[] indexs = new int[preTemp.size()];
			for (int i = 0; i < indexs.length; ++i)
			{
				indexs[i] = preTemp.get(i);
			}
			r.setPreRange(indexs);
		}
		if (temp.size() > 0)
		{
			int[] indexs = new int[temp.size()];
			for (int i = 0; i < indexs.length; ++i)
			{
				indexs[i] = temp.get(i);
			}
			r.setRange(indexs);
		}
		return r;
	}

	@Override
	public boolean isRemedyScheChanged(BaseSchedule newOne)
	{
		// Any other schedule class counts as changed; otherwise the result equals !Arrays.equals
		// on the two minutes arrays, and gathering settings are not compared.
		if (!(newOne instanceof TimingSchedule))
			return true;
		TimingSchedule ts = (TimingSchedule) newOne;

		if (this.minutes == null && ts.minutes == null)
			return false;
		if ((this.minutes == null && ts.minutes != null)
				|| (this.minutes != null && ts.minutes == null)
				|| this.minutes.length != ts.minutes.length)
			return true;
		for (int i = 0; i < minutes.length; ++i)
		{
			if (this.minutes[i] != ts.minutes[i])
				return true;
		}
		return false;
	}

	/**
	 * Stores and returns the array itself, so changes through either reference reach getScanRange
	 * and isRemedyScheChanged.
	 */
	public void setMinutes(int[] minutes)
	{
		this.minutes = minutes;
	}

	public int[] getMinutes()
	{
		return minutes;
	}

	@Override
	public void profile(PrintStream out) throws Exception
	{
		out.println();
		out.println("模板Id:" + this.templateId + ",名称:" + this.templateName
				+ ",单位代码:" + this.getDwdm());
		out.println("采样基准单位:" + this.gthBaseType + "; 采样基准值:" + this.gthBase
				+ "; 采样间隔单位:" + this.gthIntervalType + "; 采样间隔值:"
				+ this.gthInterval);
		out.print("补召规则:");
		out.println(Utils.intArrayToStr(this.minutes));
		out.println("补召Job执行规则:" + this.quartzCronExpression);
		out.println("日采样点数:" + this.dotLen + "; 是否生效:" + this.active);
		out.print("日采样时间点(日分钟):");
		out.print(Utils.intArrayToStr(this.gatherTimes));

		// 当前扫描状态
		out.print("扫描定时器:");
		// Looks up the job and trigger named after the template id plus _SCAN in group DEFAULT; if
		// either is missing, only a not-started note is printed.
		String scanTrigger = this.templateId + "_SCAN";
		Trigger trigger = ScheduleManager.getInstance().getTrigger(scanTrigger,
				"DEFAULT");
		JobDetail job = ScheduleManager.getInstance().getJobDetail(scanTrigger,
				"DEFAULT");
		if (job == null || trigger == null)
		{
			out.println("没有成功启动");
		}
		else
		{
			out.println("启动时间:"
					+ Utils.format(trigger.getStartTime(), Utils.Sdf_D19)
					+ ";上次执行时间:"
					+ Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)
					+ ";下次执行时间:"
					+ Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
			// Previews the next scan by running getScanRange on the next fire time and turning
			// each hit index into its minute of day through gatherTimes.
			ScanningRange range = this.getScanRange(trigger.getNextFireTime());
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			sb.append("昨日采样时点[");
			if (range.getPreRange() != null)
			{
				for (int dotIndex : range.getPreRange())
				{
					if (first)
						first = false;
					else
						sb.append(",");
					sb.append(this.getGatherTimes()[dotIndex]);
				}
			}
			sb.append("]");

			if (range.getRange() != null)
			{
				sb.append("，今日采样时点[");
				first = true;
				for (int dotIndex : range.getRange())
				{
					if (first)
						first = false;
					else
						sb.append(",");
					sb.append(this.getGatherTimes()[dotIndex]);
				}
			}
			sb.append("]");

			out.print("\t下次扫描时点(分钟):" + sb.toString());

			out.print(",是否双段扫描:" + range.isTwoRange() + ",命中采样点:");
			out.print(Utils.intArrayToStr(range.getPreRange()));
			out.println(Utils.intArrayToStr(range.getRange()));
		}
	}

}
