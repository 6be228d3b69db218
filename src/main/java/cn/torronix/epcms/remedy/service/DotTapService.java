/*
 * Handles one exchange on a front-end connection: it decodes a dot report and records it through
 * DotCardManager.setDot, or, when the read times out or yields nothing, writes the frame built by
 * BPServerProtocolBean.createHR().
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.Utils;
import cn.torronix.epcms.remedy.model.TaskDot;
import cn.torronix.epcms.remedy.server.RemedyServer;
import cn.torronix.epcms.remedy.server.Service;

import com.hzjbbis.fas.model.FaalRereadTaskResponse;

import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * 打点应答服务
 */
public class DotTapService implements Service {
	private static Logger log = Logger.getLogger(DotTapService.class.getName());
	/**
	 * 服务名称
	 */
	private String name;

	public boolean service(RemedyServer.Connection connection) throws Exception {
		InputStream in = connection.getIn();
		FaalRereadTaskResponse res = null;
		try{
			// A socket timeout is swallowed and treated as no report; other decode exceptions
			// propagate to the caller.
			res = BPServerProtocolBean.decode(in);
		}catch (SocketTimeoutException e){
			//空挡处理
		}
		if(res == null){
			//空挡响应
			synchronized(connection.getOut()){
				connection.getOut().write(BPServerProtocolBean.createHR());
				connection.getOut().flush();
			}
		}else{
			if(log.isDebugEnabled()) 
				log.debug("业务前置打点:终端局号"+res.getLogicAddress()+",任务号"+res.getTaskNum()+",模板号"+res.getTaskTemplateID()+",数据时间"+Utils.format(res.getSJSJ(), Utils.Sdf_D19)+"；正常(0)/补召(1) "+res.getRereadTag());
			
			// Reports without a task number or template id are logged and ignored.
			if(res.getTaskNum()==null || res.getTaskTemplateID()==null){
				log.warn("业务前置打点:终端局号"+res.getLogicAddress()+",任务号"+res.getTaskNum()+",模板号"+res.getTaskTemplateID()+",数据时间"+Utils.format(res.getSJSJ(), Utils.Sdf_D19)+"；正常(0)/补召(1) "+res.getRereadTag());
				return true;
			}
			//正常打点为1，补召打点为2
			Integer templateId = Integer.parseInt(res.getTaskTemplateID());
			// A reread tag of 0 maps to DOT_NORMAL and any other value to DOT_REMEDY.
			byte dotState = (byte)res.getRereadTag() == 0?TaskDot.DOT_NORMAL:TaskDot.DOT_REMEDY;
			DotCardManager.getInstance().setDot(res.getLogicAddress(), templateId, res.getSJSJ(), dotState);
		}
		// Returns true on every path that completes normally.
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
