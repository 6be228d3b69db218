/*
 * Checked exception for a region lacking a dot card; the two-string constructor puts the region
 * first, then the key, into its Chinese message.
 */
package cn.torronix.epcms.remedy.exception;

public class DotCardNotExistException extends Exception {

  public DotCardNotExistException(String subpart, String key) {
    this("地区[" + subpart + "]无打点表[" + key + "]");
  }

  public DotCardNotExistException(String message) {
    super(message);
  }

  public DotCardNotExistException(Throwable cause) {
    super(cause);
  }

  public DotCardNotExistException(String message, Throwable cause) {
    super(message, cause);
  }
}
