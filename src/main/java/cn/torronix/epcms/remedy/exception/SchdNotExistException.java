/*
 * Checked exception for a missing remedy rule configuration; the Integer constructor writes the
 * template id into its Chinese message, printing null as "null".
 */
package cn.torronix.epcms.remedy.exception;

public class SchdNotExistException extends Exception {

  public SchdNotExistException(Integer templateId) {
    this("补召规则配置不存在,模板Id:" + templateId);
  }

  public SchdNotExistException(String message) {
    super(message);
  }

  public SchdNotExistException(Throwable cause) {
    super(cause);
  }

  public SchdNotExistException(String message, Throwable cause) {
    super(message, cause);
  }
  
  

}
