/*
 * Turns a semicolon-separated rule string into backfill-scan settings and checks them against the
 * inherited gather settings. It then builds `gatherTimes`, the minute of day of each gather point,
 * and, when active, a Quartz cron expression for the scan job. `getScanRange` maps a scan fire
 * time to the indices of `gatherTimes` that fall in a look-back window, splitting the result in
 * two when the window crosses midnight. `profile` prints the configuration and the state of three
 * scheduler triggers. `initSchedule` must run before `getScanRange` or `profile`, since it fills
 * `gatherTimes`.
 */
package cn.torronix.epcms.remedy.model;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.service.ScheduleManager;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.Trigger;

public class WindowSchedule extends BaseSchedule{
	/**
	 * Used as whole minutes. In minute mode it is the cron start minute, in hour mode the minute
	 * of the hour (below 60), and in day mode it is split into hour and minute. `getScanRange`
	 * also subtracts it from the fire time.
	 */
	private int base;
	//间隔
	private int interval;
	//扫描窗口
	private int window;
	//后退
	private int back; 
	
	
	/**
	 * Compares only the four window fields. A schedule of another class always counts as changed;
	 * inherited fields and `active` are not compared.
	 */
	@Override
	public boolean isRemedyScheChanged(BaseSchedule newOne){
		if(!(newOne instanceof WindowSchedule))
			return true;
		
		WindowSchedule ws=(WindowSchedule) newOne;
		if(this.getBase()!=ws.getBase()||
			this.getInterval()!=ws.getInterval()||
			this.getBack()!=ws.getBack()||
			this.getWindow()!=ws.getWindow()
		)
			return true;
		
		return false;
	}

	/**
	 * A null rule skips parsing and keeps the current fields and `active`. Any parse problem, such
	 * as a wrong pair count, a non-numeric value or an unknown key, is caught and only clears
	 * `active`. The gather-setting checks below do throw.
	 */
	@Override
	public void initSchedule(String bzcl) throws Exception{
			if(bzcl!=null){
				try{
					String[] ss=bzcl.split(";");
					if(ss.length!=5)
						throw new Exception("补召规则配置错误:"+bzcl);
					
					// Counts recognised keys, so an unknown key leaves the count below five and is
					// rejected at the check after the loop. Example:
					// "bzjg=2;bzsjfw=30;bzjzsj=5;bztqsj=1;qdbz=true" sets interval 2, window 30,
					// base 5, back 1 and active true.
					int cnfNbr=0;
					for(String s:ss){
						String[] kv=s.split("=");
						if(kv.length!=2)
							throw new Exception("补召规则配置错误:"+bzcl);
						if(kv[0].equalsIgnoreCase("bzjg")){
							interval=Integer.parseInt(kv[1]);
							cnfNbr++;
							continue;
						}
						if(kv[0].equalsIgnoreCase("bzsjfw")){
							window=Integer.parseInt(kv[1]);
							cnfNbr++;
							continue;
						}
						if(kv[0].equalsIgnoreCase("bzjzsj")){
							base=Integer.parseInt(kv[1]);
							cnfNbr++;
							continue;
						}
						if(kv[0].equalsIgnoreCase("bztqsj")){
							back=Integer.parseInt(kv[1]);
							cnfNbr++;
							continue;
						}
						if(kv[0].equalsIgnoreCase("qdbz")){
							active=kv[1].equalsIgnoreCase("true");
							cnfNbr++;
							continue;
						}
					}
					
					if(cnfNbr!=5)
						throw new Exception("补召规则配置错误:"+bzcl);
				}catch(Exception e){
					active=false;
				}
			}
			
		//分钟
		if(gthIntervalType==Utils.TIME_TYPE_02){
			if(1440%gthInterval!=0)
				throw new Exception(this.templateName+",采样时间间隔值应能整除24*60。单位:"+
						gthIntervalType+",值:"+gthInterval);
			if(gthBaseType>gthIntervalType)
				throw new Exception(this.templateName+",采样时间基准单位应小于与间隔单位相同。间隔单位:"+
					gthIntervalType+",基准单位:"+gthBaseType);
			if(gthBase>=gthInterval)
				throw new Exception(this.templateName+",采样时间基准值应小于间隔值。间隔值:"+
						gthInterval+",基准值:"+gthBase);
			
			// Example: an interval of 15 and a base of 5 give 96 points: 5, 20, 35 and so on up to
			// 1430.
			dotLen=1440/gthInterval;
			gatherTimes=new int[dotLen];
			for(int i=0;i<dotLen;i++){
				gatherTimes[i]=i*gthInterval+gthBase;
			}
			
			if(active){
				//补召基准时间，每小时从基准分钟起按间隔分钟触发扫描
				this.quartzCronExpression="0 "+base+"/"+interval+" * * * ?";
			}
			
			return;
		}
		
		//小时
		if(gthIntervalType==Utils.TIME_TYPE_03){
			if(24%gthInterval!=0)
				throw new Exception(this.templateName+",采样时间间隔值应能整除24。单位:"+
					gthIntervalType+",值:"+gthInterval);
			if(gthBaseType!=Utils.TIME_TYPE_02&&gthBaseType!=Utils.TIME_TYPE_03)
				throw new Exception(this.templateName+",采样时间基准单位应为分钟或者小时。间隔单位:"+
					gthIntervalType+",基准单位:"+gthBaseType);
			if(gthBaseType==Utils.TIME_TYPE_03&&gthBase>=gthInterval)
				throw new Exception(this.templateName+",采样时间基准值应小于间隔值，基准单位:"+
					gthBaseType+",基准值:"+gthBase);
			if(gthBaseType==Utils.TIME_TYPE_02&&gthBase>=60)
				throw new Exception(this.templateName+",采样时间基准值应小于60分钟，基准单位:"+
						gthBaseType+",基准值:"+gthBase);
			
			// Example: an interval of 2 hours and a base of 30 minutes give 12 points: 30, 150,
			// 270 and so on. With base 10 and interval 3 the cron is "0 10 0/3 * * ?".
			dotLen=24/gthInterval;
			int minute=Utils.toMinute(gthBaseType, gthBase);
			gatherTimes=new int[dotLen];
			for(int i=0;i<dotLen;i++){
				gatherTimes[i]=i*gthInterval*60+minute;
			}
			
			if(active){
				if (base >= 60) {
					throw new Exception(this.templateName
							+ ",补召时间基准值应小于60分钟，基准单位:" + gthBaseType + ",基准值:"
							+ base);
				}
				// 补召基准时间，通过每个小时的哪分钟来触发扫描
				this.quartzCronExpression = "0 " + base + " 0/" + interval
						+ " * * ?";
			}
			
			return;
		}
		
		//天
		if(gthIntervalType==Utils.TIME_TYPE_04){
			if(gthInterval!=1)
				throw new Exception(this.templateName+",目前不支持多天采一点");
			
			gatherTimes=new int[1];
			int minute=Utils.toMinute(gthBaseType, gthBase);
			gatherTimes[0]=minute;
			dotLen=1;
			
			// Example: a base of 90 gives hour 1 and minute 30, so the cron fires at 01:30 every
			// interval-th day of the month.
			int hour=base/60;
			minute=base%60;
			
			if(active){
				//补召基准时间，通过每间隔天的哪个小时触发统一扫描
				this.quartzCronExpression="0 "+minute+" "+hour+" 1/"+interval+" * ?";
			}
			
			return;
		}
		// Interval types other than the four checked here fall through and leave `gatherTimes`
		// unchanged.
		if(gthIntervalType==Utils.TIME_TYPE_05){
			throw new Exception(this.templateName+",请等待算法实现...");
		}
	}
	/**
	 * A one-point schedule always yields index 0. Otherwise the window starts `back` hours plus
	 * `base` minutes before `time` and lasts `window` minutes. It becomes two ranges if either
	 * shift changes the day of month.
	 */
	@Override
	public ScanningRange getScanRange(Date time) {
		ScanningRange r = new ScanningRange();
		if(gatherTimes.length==1){
			r.setTwoRange(false);
			r.setRange(new int[1]);
			return r;
		}
		
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		
		int day=c.get(Calendar.DAY_OF_MONTH);
		
		c.add(Calendar.HOUR_OF_DAY, -back);
		c.add(Calendar.MINUTE, -base);
		
		int day2=c.get(Calendar.DAY_OF_MONTH);
		
		if(day!=day2){
			r.setTwoRange(true);
		}
		
		//判断是从当前r.minute1还是下天的第一个采样点开始补召
		int minute1=c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
		
		c.add(Calendar.MINUTE, window);
		
		int day3=c.get(Calendar.DAY_OF_MONTH);
		if(day2!=day3){
			r.setTwoRange(true);
		}
		
		// Continuing the example: adding a window of 30 reaches 00:20, so minute2 = 20.
		int minute2=c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
		
		r.setMinute1(minute1);
		r.setMinute2(minute2);
		
		int start=-1;
		int end=-1;
		
		if(r.isTwoRange()){
			end=(gatherTimes.length-1);
		}
		
		// Searches from both ends in one pass. `start` becomes the highest index whose time is at
		// or before `minute1`. `end` becomes the last index at or before `minute2`, taken as the
		// first index at or after it, minus one unless equal. In two-range mode `end` is preset to
		// the last index, so the loop stops once `start` is found.
		for(int i=0;i<gatherTimes.length;i++){
			if(start==-1&&minute1>=gatherTimes[gatherTimes.length-1-i]){
				start=gatherTimes.length-1-i;
				if(r.isTwoRange()||end!=-1)
					break;
			}
			if(end==-1&&gatherTimes[i]>=minute2){
				if(gatherTimes[i]==minute2)
					end=i;
				else
					end=i-1;
				
				if(start!=-1)
					break;
			}
		}
		
		// No point reached `minute2`, so the range runs to the last point.
		if(end==-1)
			end=(gatherTimes.length-1);
		// 窗口起点早于当天第一个采样点时，从第一个采样点开始
		if(start==-1)
			start=0;
		
		// No gather point lies inside the window, so the range collapses to the single index
		// `start`.
		if(start>end)
			end=start;
		
		if(r.isTwoRange()){
			r.setPreRange(indexs(start,end));
			if(!r.isTwoRange())
				return r;
			
			// The second range covers today's points from the first up to `minute2`. With
			// 15-minute points from 0, the example gives a preRange of {95} (1425) and a range of
			// {0, 1}.
			start=0;
			end=-1;
			for(int i=0;i<gatherTimes.length;i++){
				if(gatherTimes[i]>minute2){
					end=i-1;
					break;
				}
				
				if(gatherTimes[i]==minute2){
					end=i;
					break;
				}
				
			}
			if(start>end) end=start;
			
			// When the window ends before today's first point, the second-day range is dropped,
			// and the result falls back to single-range with just preRange.
			if(gatherTimes[0]>minute2){
				r.setTwoRange(false);
			}else{
				r.setRange(indexs(start,end));
			}
			
		}else{
			r.setRange(indexs(start,end));
		}
		
		return r;
	}

	/**
	 * Returns the consecutive indices from `start` to `end` inclusive; (3, 5) gives {3, 4, 5}.
	 */
	private int[] indexs(int start,int end){
		int[] indexs=new int[(end-start)+1];
		int t=0;
		for(int i=start;i<=end;i++,t++){
			indexs[t]=i;
		}
		return indexs;
	}
	
	public void setBase(int base) {
		this.base = base;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setWindow(int window) {
		this.window = window;
	}

	public void setBack(int back) {
		this.back = back;
	}

	public int getBase() {
		return base;
	}

	public int getInterval() {
		return interval;
	}

	public int getWindow() {
		return window;
	}

	public int getBack() {
		return back;
	}

	/**
	 * Prints each of three triggers, named `templateId` plus _INIT, _DUMP or _SCAN in group
	 * DEFAULT. A trigger counts as not started when either its trigger or its job detail is
	 * missing.
	 */
	@Override
	public void profile(PrintStream out) throws Exception{
		out.println();
		
		out.println("模板Id:"+templateId+",名称:"+templateName);
		out.println("采样基准单位:"+gthBaseType+"; 采样基准值:"+gthBase+
			"; 采样间隔单位:"+gthIntervalType+"; 采样间隔值:"+gthInterval);
		out.println("补召基准:"+base+"分钟; 补召间隔:"+interval+"(单位同采样间隔): "
			+"扫描窗口:"+window+"分钟; 后退:"+back+"小时");
		out.println("补召Job执行规则:"+this.quartzCronExpression);
		
		out.println("日采样点数:"+this.dotLen+"; 是否生效:"+this.active);
		
		out.println();
		out.print("日采样时间点(日分钟):");
		for(int i=0;i<this.gatherTimes.length;i++){
			out.print(gatherTimes[i]+",");
		}
		
		out.println();
		out.print("初始化定时器:");
		String initTrigger=templateId+"_INIT";
		Trigger trigger=ScheduleManager.getInstance().getTrigger(initTrigger, "DEFAULT");
		JobDetail job=ScheduleManager.getInstance().getJobDetail(initTrigger, "DEFAULT");
		if(job==null||trigger==null){
			out.println("没有成功启动");
		}else{
			out.println("启动时间:"+Utils.format(trigger.getStartTime(), Utils.Sdf_D19)+
					";上次执行时间:"+Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)+
					";下次执行时间:"+Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
		}
		
		out.println();
		out.print("转存定时器:");
		String dumpTrigger=templateId+"_DUMP";
		trigger=ScheduleManager.getInstance().getTrigger(dumpTrigger, "DEFAULT");
		job=ScheduleManager.getInstance().getJobDetail(dumpTrigger, "DEFAULT");
		if(job==null||trigger==null){
			out.println("没有成功启动");
		}else{
			out.println("启动时间:"+Utils.format(trigger.getStartTime(), Utils.Sdf_D19)+
					";上次执行时间:"+Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)+
					";下次执行时间:"+Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));	
		}
		
		out.println();
		out.print("扫描定时器:");
		String scanTrigger=templateId+"_SCAN";
		trigger=ScheduleManager.getInstance().getTrigger(scanTrigger, "DEFAULT");
		job=ScheduleManager.getInstance().getJobDetail(scanTrigger, "DEFAULT");
		if(job==null||trigger==null){
			out.println("没有成功启动");
		}else{
			out.println("启动时间:"+Utils.format(trigger.getStartTime(), Utils.Sdf_D19)+
					";上次执行时间:"+Utils.format(trigger.getPreviousFireTime(), Utils.Sdf_D19)+
					";下次执行时间:"+Utils.format(trigger.getNextFireTime(), Utils.Sdf_D19));
			// Previews the window that the next scan run will use, giving its minute bounds and
			// the first and last hit indices.
			ScanningRange r=this.getScanRange(trigger.getNextFireTime());
			out.print("\t下次扫描时段(分钟):["+r.getMinute1()+","+r.getMinute2()+"]");
			out.print(",是否双段扫描:"+r.isTwoRange()+",命中采样点");
			//输出命中范围的首尾下标
			if(r.getPreRange()!=null)
				out.print("["+r.getPreRange()[0]+","+r.getPreRange()[r.getPreRange().length-1]+"],");
			if(r.getRange()!=null)
				out.println(",["+r.getRange()[0]+","+r.getRange()[r.getRange().length-1]+"]");
		}
		
		out.println();
	}

}
