/*
 * Forwards info and error calls unchanged to a wrapped SLF4J logger, built through the
 * package-private constructor by LoggerFactory.
 */
package io.zennenex.log;

/**
 * 日志门面：参数中的{}占位符及末尾的Throwable按SLF4J的规则处理
 */
public class Logger {
  private final org.slf4j.Logger delegate;

  Logger(org.slf4j.Logger delegate) {
    this.delegate = delegate;
  }

  public void info(String message, Object... args) {
    delegate.info(message, args);
  }

  public void error(String message, Object... args) {
    delegate.error(message, args);
  }
}
