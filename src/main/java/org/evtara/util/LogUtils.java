/*
 * Wraps a java.util.logging Logger named after a class, mapping error to SEVERE, debug to FINE and
 * info to INFO.
 */
package org.evtara.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging through java.util.logging. */
public class LogUtils {
  private final Logger logger;

  private LogUtils(Logger logger) {
    this.logger = logger;
  }

  public static LogUtils getLogger(Class<?> type) {
    return new LogUtils(Logger.getLogger(type.getName()));
  }

  /** Logs the message and returns it. */
  public String error(String message) {
    logger.severe(message);
    return message;
  }

  /**
   * The method name and the message are joined with no separator, so callers supply any spacing.
   */
  public void error(String methodName, String message) {
    logger.severe(methodName + message);
  }

  public void error(Exception ex) {
    logger.log(Level.SEVERE, ex.getMessage(), ex);
  }

  /**
   * FINE is below the default INFO level, so these lines are dropped unless logging is configured
   * lower.
   */
  public void debug(String methodName, String message, Object value) {
    logger.fine(methodName + message + value);
  }

  public void info(Object value) {
    logger.info(String.valueOf(value));
  }
}
