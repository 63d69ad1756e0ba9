package com.ibm.pvcws.jaxp.util;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;

import java.util.Date;

/**
 * A simple class for logging of information.
 *
 */

/**
 * This logger class offers low level support for quickly logging
 * information.<p>
 *
 * The logger only logs events up to a given severity level, thus
 * logging can be restricted to important events even if the process
 * logs much more messages to the system console. Default setting
 * for the level is <code>ERROR</code>. The setting can be changed
 * using <code>setLevel(...)</code> method. Selection happens
 * from high to low severity, i.e. from low to high numerically.
 * 
 * Content is written to System.err.
 */
public class Logger {
  /**
   * Numeric values for logging severity levels
   *
   * A system is unusable.
   */
  public static final byte EMERGENCY = 0;
  /**
   * Action must be taken immediately.
   */
  public static final byte ALERT = 1;
  /**
   * Critical conditions.
   */
  public static final byte CRITICAL = 2;
  /**
   * Error conditions.
   */
  public static final byte ERROR = 3;
  /**
   * Warning conditions.
   */
  public static final byte WARNING = 4;
  /**
   * Normal but significant condition.
   * Used for semi-important information.
   */
  public static final byte NOTICE = 5;
  /**
   * A message which tells something about a process.
   * Mostly used for debugging as it is very talky!
   */
  public static final byte INFO = 6;
  /**
   * Debug-level messages.
   */
  public static final byte DEBUG = 7;


  /**
   * The default logger is restricted to logging
   * all content from <code>ERROR</code> and below.
   */
  private static byte _level = ERROR;
  /**
   * One Date is reused by every call and reset before formatting, so concurrent log calls share
   * it.
   */
  private static java.util.Date _date = new java.util.Date();

  
  /**
   * Sets the logging severity level. Default level
   * is <code>ERROR</code>.
   *
   * Severity <code>level</code> should be one of:
   * <code>EMERGENCY, ALERT, CRITICAL, ERROR, WARNING,
   * NOTICE, INFO, DEBUG</code>
   */
  public static void setLevel(byte level) {
    // Any byte is accepted. A negative level suppresses every defined level, and DEBUG or above
    // logs everything.
    _level = level;
  }


  /**
   * Gets the current log-level.
   */
  public static byte getLevel() {
    return _level;
  }


  /**
   * Returns string form of the severity <code>level</code>.
   *
   * The returned value resembles Unix syslog severity names.
   */
  private static String levelString(byte level) {
    // Values outside 0..7 print as UNKNOWN.
    switch(level) {
    case EMERGENCY: return "EMERG";
    case ALERT:     return "ALERT";
    case CRITICAL:  return "CRIT";
    case ERROR:     return "ERR";
    case WARNING:   return "WARN";
    case NOTICE:    return "NOTICE";
    case INFO:      return "INFO";
    case DEBUG:     return "DEBUG";
    }

    return "UNKNOWN";
  }


  /**
   * Logs <code>msg</code> if <code>level</code> is less then
   * or equals <code>this</code>'s level.
   *
   * Logging is done with:
   * <ul>
   *  <li>timestamp</li>
   *  <li>level</li>
   *  <li>parameter text</li>
   * </ul>
   *
   * @param level the loggers level is compared to.
   * @param msg   string to log.
   */
  public static void log(byte level, String msg) {
    // no logging necessary at all
    if (level > _level)
      return;

    // construct message text
    StringBuffer sb = new StringBuffer();
    // Reached only when level is numerically at most _level. With the default ERROR (3), CRITICAL
    // (2) is written and WARNING (4) is dropped.
    _date.setTime(java.lang.System.currentTimeMillis());
    sb.append(PrimitiveSerializer.date2Str(_date));
    sb.append(": ");
    sb.append(levelString(level));
    sb.append(": ");
    sb.append(msg);

    // write to system console
    System.err.println(sb.toString());
  }
}
