/*
 * Checked exception for failed DotTap operations; each of its four constructors just passes
 * message and cause on to Exception.
 */
package cn.torronix.epcms.remedy.exception;

/**
 * Title: taskdot exception.
 * 
 * DotTap 操作异常
 */
public class DotTapException extends Exception {

  public DotTapException() {
    super();
  }
  
  public DotTapException(String message) {
    super(message);
  }

  public DotTapException(Throwable cause) {
    super(cause);
  }
  
  public DotTapException(String message, Throwable cause) {
    super(message, cause);
  }
  
}
