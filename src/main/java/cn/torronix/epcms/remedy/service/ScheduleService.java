/*
 * Serves one socket request that posts or removes a template's scan job. It reads a template id
 * and a command, loads that template from the database and passes it to the shared
 * ScheduleManager. The reply is a status int, followed by a UTF message only when there is an
 * error.
 */
package cn.torronix.epcms.remedy.service;

import cn.torronix.epcms.remedy.dao.DotCardDao;
import cn.torronix.epcms.remedy.model.BaseSchedule;
import cn.torronix.epcms.remedy.server.RemedyServer;
import cn.torronix.epcms.remedy.server.Service;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class ScheduleService
  implements Service
{
  public static final int REQ_SET = 1;
  public static final int REQ_DEL = 2;
  public static final int RES_OK = 0;
  public static final int RES_ERROR = -1;
  private static Logger log = Logger.getLogger(ScheduleService.class.getName());
  private String name;
  private DotCardDao dotCardDao;

  public boolean service(RemedyServer.Connection connection)
    throws Exception
  {
    ObjectInputStream objIn = new ObjectInputStream(connection.getIn());
    ObjectOutputStream objOut = new ObjectOutputStream(connection.getOut());

    // readInt returns a primitive that is autoboxed here, so templateId cannot be null; an id of 0
    // or a command of 3 gets RES_ERROR.
    Integer templateId = objIn.readInt();
    int cmd = objIn.readInt();
    if ((templateId == null) || (templateId < 1) || ((cmd != REQ_SET) && (cmd != REQ_DEL))) {
      objOut.writeInt(RES_ERROR);
      objOut.writeUTF("错误,请求参数");
      objOut.flush();
      return true;
    }

    List<BaseSchedule> lst = this.dotCardDao.getTaskSchedules(templateId);
    // Exactly one row is required; 0 or 2 rows give an error that reports the count.
    if (lst.size() != 1) {
      objOut.writeInt(RES_ERROR);
      objOut.writeUTF("错误,发现模板Id " + templateId + " 对应的数据库配置记录有 " + lst.size() + " 条");
    }
    else
    {
      try
      {
        if (cmd == REQ_SET)
          ScheduleManager.getInstance().postSchedule(lst.get(0));
        else {
          ScheduleManager.getInstance().removeSchedule(lst.get(0));
        }
        // Success sends no message. Both manager methods catch and log their own scheduling
        // errors, so this catch only sees failures outside those handlers.
        objOut.writeInt(RES_OK);
      }
      catch (Exception e) {
        log.error(e);
        objOut.writeInt(RES_ERROR);
        objOut.writeUTF("任务设置发生错误," + e);
      }
    }
    objOut.flush();
    objIn = null;
    objOut = null;
    return true;
  }

  public String getName()
  {
    return this.name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public void setDotCardDao(DotCardDao dotCardDao) {
    this.dotCardDao = dotCardDao;
  }
}
