/*
 * Wraps SLF4J's logger for the given class in a project Logger.
 */
package io.zennenex.log;

/**
 * 项目自己的日志入口，交给SLF4J输出
 */
public class LoggerFactory {
  public static Logger getLogger(Class<?> clazz) {
    return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
  }
}
