/*
 * Checked exception for a terminal missing from a dot card; the two-string constructor takes the
 * card key first, then the logical address, so callers must keep that order.
 */
package cn.torronix.epcms.remedy.exception;

public class TaskDotNotExistException extends Exception {

  public TaskDotNotExistException(String dotCardKey, String rtua) {
    this("打点表" + dotCardKey + "中不存在终端,逻辑地址:" + rtua);
  }

  public TaskDotNotExistException(String message) {
    super(message);
  }

  public TaskDotNotExistException(Throwable cause) {
    super(cause);
  }

  public TaskDotNotExistException(String message, Throwable cause) {
    super(message, cause);
  }
  

}
