/*
 * Keeps, per region, the terminals, their tasks and daily dot cards, records each incoming dot
 * report into those cards, and sends queued remedy read requests to business front-end connections
 * one request at a time. initSubpart loads the regions and then the terminals, and any terminal
 * whose region code is not in the region map is dropped; initDotCard then builds the cards and
 * fills them on pool threads. setDot counts every report into dotTapNbr. A periodic keep() call
 * turns that count and the healthy-terminal total into fault and busy counters, which isPausing
 * and doRemedy check before sending anything.
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.model.DotCard;
import cn.torronix.epcms.remedy.model.Rtu;
import cn.torronix.epcms.remedy.model.RtuTask;
import cn.torronix.epcms.remedy.model.ThroughputRpt;
import cn.torronix.epcms.remedy.server.RemedyServer;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * 打点和补抄管理单例
 */
public class DotCardManager {
	private static Logger log = Logger.getLogger(DotCardManager.class.getName());
	/**
	 * 持久层支持
	 */
	private DotCardDao dotCardDao;
	private static DotCardManager instance;
	/**
	 * 打点表初始化线程池
	 */
	private ThreadPoolExecutor threadPool;
	/**
	 * 自已可用的业务前置机连接，补抄命令包括，打点应答
	 */
	private Set<RemedyServer.Connection> bpConns = new CopyOnWriteArraySet<RemedyServer.Connection>();
	
	/**
	 * 终端补抄任务请求命令
	 * */
	private List<FaalReadTaskDataRequest> requests = new Vector<FaalReadTaskDataRequest>();
	/**
	 * 请求缓冲队列大小
	 * */
	private int requestCacheMax;
	/**
	 * 地区管理：适配程序需要支持的地区
	 */
	private Map<String,Subpart> subparts = new HashMap<String, Subpart>();
	/**
	 * 业务前置机故障判断阀值：多少分钟无打点则认为前置机故障
	 */
	private int bpFaultCheckValue;
	/**
	 * 业务前置机繁忙判断的打点统计周期（分钟）
	 */
	private int bpBusyingCheckValue;
	/**
	 * 业务前置机故障或繁忙自动停跑分钟数
	 */
	private int pauseValue;
	/**
	 * 终端通讯健康度判断天数
	 * */
	private int rtuComHealthDaysValue;
	
	/**统计周期内的打点数目 * */
	private AtomicLong dotTapNbr = new AtomicLong();
	/**
	 * Value of dotTapNbr seen at the previous keep() call; a different current value means reports
	 * arrived in between.
	 */
	private long dotTapNbrLast = 0;
	/**
	 * Number of consecutive keep() calls that saw no new reports; reset as soon as the report
	 * count changes.
	 */
	private AtomicInteger faultCheck = new AtomicInteger();
	/**
	 * keep() calls since dotTapNbr was last zeroed; once it exceeds bpBusyingCheckValue both are
	 * reset, so dotTapNbr covers one statistics window.
	 */
	private AtomicInteger busyingCheck = new AtomicInteger();
	/**
	 * Zero means not paused; keep() increments it while any pause condition holds and clears it
	 * once it reaches pauseValue.
	 */
	private AtomicInteger busyPausing = new AtomicInteger(0);
	

	private static final int poolSize = 5;
	private static final int queueSize = 550;

	private DotCardManager() {
		// Threads beyond the five core ones start only after 550 tasks are queued; when the queue
		// is full and 55 threads are running, the oldest queued task is discarded so the new one
		// can be queued.
		threadPool = new ThreadPoolExecutor(poolSize, 55, 60, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	public static DotCardManager getInstance() {
		if (instance == null) {
			instance = new DotCardManager();
		}

		return instance;
	}

	/**
	 * 初始化地区信息
	 * */
	public void initSubpart() throws Exception{
		List<Subpart> subpartsLst = dotCardDao.getSubparts();
		for(Subpart subpart:subpartsLst){
			// Keyed by region code; a duplicate code replaces the earlier region.
			subparts.put(subpart.getZdqym(), subpart);
		}
		// Runs after the region map is filled, because terminals are matched against it.
		initRtu();
	}
	
	/**
	 * 初始化终端
	 * */
	public void initRtu() throws Exception{
		List<RtuTask> rtuTasks = dotCardDao.getRtuTasks();
		// Tasks grouped by terminal number zdjh so each terminal can receive its set below.
		Map<String,Set<RtuTask>> map = new HashMap<String, Set<RtuTask>>();
		for(RtuTask rtuTask:rtuTasks){
			Set<RtuTask> set = map.get(rtuTask.getZdjh());
			if(set == null){
				set = new HashSet<RtuTask>();
				map.put(rtuTask.getZdjh(), set);
			}
			set.add(rtuTask);
		}
		
		List<Rtu> rtus = dotCardDao.getRtus();
		Map<String,Map<String,Rtu>> temp = new HashMap<String, Map<String,Rtu>>();
		for(Rtu rtu:rtus){
			// The region code is derived from the rtua address; terminals whose region is not
			// loaded are logged and skipped.
			String zdqym = Utils.getZdqym(rtu.getRtua());
			if(subparts.get(zdqym) == null){
				log.error("终端初始化错误，归属地区不存在,终端zdjh:"+rtu.getZdjh()+";rtua:"+rtu.getRtua());
				continue;
			}

			Map<String,Rtu> temp2 = temp.get(zdqym);
			if(temp2 == null){
				temp2 = new HashMap<String, Rtu>();
				temp.put(zdqym, temp2);
			}
			Set<RtuTask> set = map.get(rtu.getZdjh());
			if(set == null){
				log.warn("终端初始化异常，终端zdjh:"+rtu.getZdjh()+"无任务配置");
			}else{
				// A terminal without tasks is still registered, only without a task set.
				rtu.setRtuTasks(set);
			}
			// Keyed by rtua within a region; a repeated rtua overwrites the earlier terminal.
			temp2.put(rtu.getRtua(), rtu);
		}
		for(Subpart sub:subparts.values()){
			Map<String,Rtu> rtusMap = temp.get(sub.getZdqym());
			// Regions with no loaded terminals keep whatever terminal map they already had.
			if(rtusMap != null){
				sub.setRtus(rtusMap);
			}
		}
	}
	
	/**
	 * 初始化各地区的打点表并启动打点数据加载任务
	 */
	public void initDotCard(BaseSchedule schedule,Date theDay,String zdqym,boolean ignoreTapNbr){
		for(Subpart subpart:subparts.values()){
			// A region is chosen when the schedule belongs to the top-level unit or to that
			// region's unit, and zdqym is null or equal to the region's code; a top-level schedule
			// with zdqym null selects every region.
			if((schedule.getDwdm().equals(Subpart.DWDM_TOP) || schedule.getDwdm().equals(subpart.getDwdm())) &&
					(zdqym == null || subpart.getZdqym().equals(zdqym))){
				DotCard dotCard = subpart.initDotCard(schedule, theDay);
				// Loading is asynchronous, so this method returns before the cards are filled.
				threadPool.execute(new FetchDotTapTask(dotCardDao, dotCard, schedule, ignoreTapNbr));
				log.info("开始"+subpart.getName()+",模板Id:"+schedule.getTemplateId()+"打点表初始化");
			}
		}
	}
	
	/**
	 * 获取打点表DotCard
	 * */
	public DotCard getDotCard(String dotCardKey){
		// The first region holding the key wins; null when no region has it.
		for(Subpart subpart:subparts.values()){
			DotCard dotCard = subpart.getDotCard(dotCardKey);
			if(dotCard != null){
				return dotCard;
			}
		}
		return null;
	}
	
	/**
	 * 补抄：检测和异常恢复操作（需定时，如1分钟）
	 */
	public void keep() {
		//统计当天终端的运行终端数
		long rtuHealthNbr  = getRtuHealthNbr();
		
		// A pause ends after pauseValue calls; with pauseValue 5, a counter at 5 is cleared here,
		// then raised to 1 below if a condition still holds, otherwise left at 0.
		if(busyPausing.get() >= pauseValue){
			busyPausing.set(0);
		}
		// A changed total means the front end delivered reports since the last call.
		if(dotTapNbr.get()!=dotTapNbrLast){//业务前置机存活
			dotTapNbrLast = dotTapNbr.get();
			faultCheck.set(0);
		}else{
			faultCheck.incrementAndGet();
		}
		
		// With bpBusyingCheckValue 10, the eleventh call exceeds it and zeroes both counters, so
		// dotTapNbr spans about ten keep() calls.
		if(busyingCheck.incrementAndGet() > bpBusyingCheckValue){//超过统计周期，重置打点计数
			busyingCheck.set(0);
			dotTapNbr.set(0);
		}
		//判断业务前置机是否繁忙
		boolean busying = (dotTapNbr.get() > rtuHealthNbr ) && rtuHealthNbr >0;
		
		// Pausing starts or continues when no report arrived for bpFaultCheckValue calls, a pause
		// is already running, or the window's report count exceeds the healthy-terminal total.
		if((faultCheck.get() >= bpFaultCheckValue)
				|| busyPausing.get() != 0
				|| busying){
			if(log.isDebugEnabled()){
			StringBuilder info = new StringBuilder();
			info.append("业务前置机状态:");
			info.append(isPausing() ? ("暂停("+busyPausing.get()+"/"+pauseValue+")"):"正常");
			info.append(",[最近");info.append(bpBusyingCheckValue);info.append("分钟内打点数目");info.append(dotTapNbr.get());
			info.append(",运行终端：");info.append(getRtuHealthNbr());info.append("/");info.append(getRtuNbr());
			info.append("。无打点计时");
			info.append(faultCheck);info.append("分钟(判断故障阈值");info.append(bpFaultCheckValue);info.append(")]");
			log.debug(info.toString());
			}
			// While the counter is non-zero the second condition above keeps it rising until the
			// reset at the top of this method.
			busyPausing.incrementAndGet();
		}
	}
	/**
	 * 判断业务前置机是否异常，或繁忙
	 * */
	public boolean isPausing(){
		// The fault condition counts here only through busyPausing; for example with 100 healthy
		// terminals, 150 reports and busyPausing 0, the result is true.
		long rtuHealthNbr = getRtuHealthNbr();
		if(busyPausing.get() == 0
				&& (dotTapNbr.get() <= rtuHealthNbr
				|| rtuHealthNbr <= 0)){
			return false;
		}
		return true;
	}
	/**
	 * 统计吞吐率
	 * @param year
	 * @param month
	 * @param day
	 * @throws Exception
	 */
	public void statThroughputRpt(int year,int month,int day)throws Exception{
		// Reports are saved region by region; an exception stops the remaining regions.
		for(Subpart subpart:subparts.values()){
			List<ThroughputRpt> rpts = subpart.statiThroughput(year,month,day);
			dotCardDao.save(rpts);
		}
	}
	/**
	 * 打点计数自增
	 * */
	public void dotTapNbrIncrement(){
		dotTapNbr.incrementAndGet();
	}
	/**
	 * 打点业务
	 * @param rtua
	 * @param templateId
	 * @param dataTime
	 * @param dotState
	 * @throws Exception
	 */
	public void setDot(String rtua, Integer templateId, Date dataTime,byte dotState) throws Exception{
		// Counted before validation, so reports with an unknown template or region still count
		// toward the alive and busy checks.
		dotTapNbrIncrement();
		BaseSchedule schedule = ScheduleManager.getInstance().getSchedule(templateId);
		if(schedule == null){
			if(log.isInfoEnabled()) log.info("打点错误，补召规则不存在,模板Id:"+templateId+",rtua:"+rtua);
			return;
		}
		String zdqym = Utils.getZdqym(rtua);
		Subpart subpart = subparts.get(zdqym);
		if(subpart == null){
			if(log.isInfoEnabled()) log.info("打点错误，地区不存在,rtua:"+rtua);
			return;
		}
		// The card key comes from the template and the day of dataTime; the schedule maps the
		// minute of that day to a slot index.
		String dotCardKey = Utils.getDotCardKeyOfDay(templateId, dataTime);
		int minuteOfDay = Utils.minuteOfDay(dataTime);
		int dotIndex = schedule.timeToIndex(minuteOfDay);
		subpart.setDot(dotCardKey, rtua, dotIndex, dotState, dataTime);
	}
	/**
	 * 加入补抄请求
	 * */
	public void putRequest(List<FaalReadTaskDataRequest> requests){
		// Appended at the tail with no size check; requestCacheMax applies only when a failed
		// request is put back.
		this.requests.addAll(requests);
	}
	
	/**
	 * 发送补召请求
	 * */
	public void doRemedy(){
		// Each call sends at most one request.
		if(requests.size() == 0) return;
		// While pausing the queue is left untouched.
		if(this.isPausing()){
			if(log.isInfoEnabled()){
				StringBuilder info = new StringBuilder();
				info.append("业务前置机状态:");
				info.append(isPausing() ? ("暂停("+busyPausing.get()+"/"+pauseValue+")"):"正常");
				info.append(",[最近");info.append(bpBusyingCheckValue);info.append("分钟内打点数目");info.append(dotTapNbr.get());
				info.append(",运行终端：");info.append(getRtuHealthNbr());info.append("/");info.append(getRtuNbr());
				info.append("。无打点计时");
				info.append(faultCheck);info.append("分钟(判断故障阈值");info.append(bpFaultCheckValue);info.append(")]");
				log.info(info.toString());
			}
			return;
		}
		// A request that fails to encode is logged and dropped, not put back.
		FaalReadTaskDataRequest req = requests.remove(0);
		byte[] data = null;
		try{
			data = BPServerProtocolBean.encode(req);
		}catch(Exception e){
			log.error("补召错误，补召命令编码失败，"+e+",startTime:"+Utils.format(req.getStartTime(), Utils.Sdf_D19)
					+",taskNum:"+req.getTaskNum()+",count:"+req.getCount()
					+",frequence:"+req.getFrequence()+",目标终端数目:"+req.getRtuIds().size());
			return;
		}
		if(log.isInfoEnabled()){
			log.info("发送命令["+Utils.format(req.getStartTime(), Utils.Sdf_D19)+"] ..."+Utils.format(new Date(), Utils.Sdf_D19));
		}
		boolean success = false;
		// Connections are tried in set order; the first one that is servicing and not busy gets
		// the whole request.
		for(RemedyServer.Connection conn:bpConns){
			if(conn != null && conn.isServicing()){
				if(conn.isBusying()){
					log.info("conn["+conn.profile()+"]因忙不可用");
					continue;
				}
				try{
					// The busy flag and the write share the connection's lock; the finally block
					// clears the flag whether the write succeeded or not, and a failed write moves
					// on to the next connection.
					synchronized(conn){
						conn.setBusying(true);
						conn.getOut().write(data);
						conn.getOut().flush();
					}
					if(log.isInfoEnabled()){
						log.info("完成发送命令["+Utils.format(req.getStartTime(), Utils.Sdf_D19)+"]"
								+","+Utils.format(new Date(), Utils.Sdf_D19));
					}
					success = true;
					break;
				}catch(Exception e){
					log.error(e);
				}finally{
					if(conn != null) conn.setBusying(false);
				}
			}else{
				log.info(conn == null ? "conn is null" : ("conn["+conn.profile()+"]不可用"));
			}
		}
		
		if(!success){
			// An unsent request goes back to the head for the next call, unless the queue already
			// holds requestCacheMax or more; with a limit of 100 and 100 waiting, it is dropped.
			if(requests.size()<requestCacheMax) requests.add(0, req);
			log.warn("发送补召命令失败，总连接数"+bpConns.size()+",发送命令[startTime:"
					+Utils.format(req.getStartTime(), Utils.Sdf_D19)+",taskNum:"+req.getTaskNum()+",count:"+req.getCount()
					+",frequence:"+req.getFrequence()+",终端数目:"+req.getRtuIds().size()+"]");
		}else{
			if(log.isInfoEnabled()) 
				log.info("发送补召命令成功,发送命令[startTime:"+Utils.format(req.getStartTime(), Utils.Sdf_D19)
						+",taskNum:"+req.getTaskNum()+",count:"+req.getCount()
						+",frequence:"+req.getFrequence()+",终端数目:"+req.getRtuIds().size()+"]");
		}
		log.info("剩余待发命令数："+requests.size());
	}

	public DotCardDao getDotCardDao() {
		return dotCardDao;
	}

	public void setDotCardDao(DotCardDao dotCardDao) {
		this.dotCardDao = dotCardDao;
	}
	
	/**
	 * 添加业务前置机连接
	 * */
	public void addBpConn(RemedyServer.Connection conn){
		bpConns.add(conn);
		if(log.isDebugEnabled()) log.debug("当前业务前置连接数目:"+bpConns.size());
	}
	
	/**
	 * 移除业务前置机连接
	 * */
	public void removeBpConn(RemedyServer.Connection conn){
		bpConns.remove(conn);
		
	}

	public void setBpFaultCheckValue(int bpFaultCheckValue) {
		this.bpFaultCheckValue = bpFaultCheckValue;
	}

	public void setBpBusyingCheckValue(int bpBusyingCheckValue) {
		this.bpBusyingCheckValue = bpBusyingCheckValue;
	}

	public void setPauseValue(int pauseValue) {
		this.pauseValue = pauseValue;
	}
	
	public void setRequestCacheMax(int requestCacheMax) {
		this.requestCacheMax = requestCacheMax;
	}
	
	public Map<String,Subpart> getSubparts() {
		return subparts;
	}

	public void setSubparts(Map<String,Subpart> subparts) {
		this.subparts = subparts;
	}

	/**
	 * 用于服务调用管理：监控业务前置连接自己等信息
	 * */
	public void profile(PrintStream out){
		// Exceptions while building the status lines are printed to the stream instead of thrown.
		try{
			out.println("当前业务前置连接数目:"+bpConns.size()+",待发补召命令数目:"+requests.size()+"(队列最大值"+requestCacheMax+")");
			out.println("业务前置机状态:"+(isPausing() ? ("暂停("+busyPausing.get()+"/"+pauseValue+")"):"正常")+",[最近"+busyingCheck+"/"+bpBusyingCheckValue+"分钟内打点数目"+dotTapNbr.get()+",运行终端:"+getRtuHealthNbr()+"/"+getRtuNbr()+"。无打点计时"+faultCheck+"分钟(判断故障阈值"+bpFaultCheckValue+")]");
		}catch(Exception e){
			out.println("浏览错误,"+e);
		}
	}
	
	/**
	 * 获取所有终端数目
	 * */
	public long getRtuNbr() {
		// Summed over all regions on every call, not cached.
		long rtuNbr=0;
		Collection<Subpart> subparts =  this.getSubparts().values();
		for(Subpart sub:subparts){
			rtuNbr += sub.getRtuNbr();
		}
		return rtuNbr;
	}
	/**
	 * 获取健康终端数目（相对健康而言）
	 * */
	public long getRtuHealthNbr() {
		// Recomputed on every call; keep, isPausing and profile each trigger a full pass over the
		// regions.
		long rtuNbrHealth = 0;
		Collection<Subpart> subparts =  this.getSubparts().values();
		for(Subpart sub:subparts){
			rtuNbrHealth += sub.getRtuHealthNbr();
		}
		return rtuNbrHealth;
	}

	public int getRtuComHealthDaysValue() {
		return rtuComHealthDaysValue;
	}

	public void setRtuComHealthDaysValue(int rtuComHealthDaysValue) {
		this.rtuComHealthDaysValue = rtuComHealthDaysValue;
	}
}
