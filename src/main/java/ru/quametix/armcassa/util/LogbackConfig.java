/*
 * Attaches a size-rolling file appender to a logback logger and returns that logger. The appender
 * is named by its path, and that name is what stops a second call from adding a duplicate. The
 * lock on the class makes the check and the add one step for all callers of this method.
 * Components are configured and started before the appender that uses them.
 */
package ru.quametix.armcassa.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

/**
 * Файловый лог на logback-android: <dir><fileName>.log, при достижении maxSize файл
 * переименовывается в <dir><fileName>.1.log (хранятся три старых файла).
 */
public class LogbackConfig {

  public static Logger configure(String dir, String fileName, String maxSize, String loggerName) {
    // The cast assumes SLF4J is bound to logback-classic.
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    ch.qos.logback.classic.Logger logger = lc.getLogger(loggerName);
    // The parts are joined as-is, so dir must end with a separator: "logs/" + "app" gives
    // "logs/app.log".
    String path = dir + fileName;
    synchronized (LogbackConfig.class) {
      // The lookup is per logger, so a repeated call with the same path and logger name adds
      // nothing.
      if (logger.getAppender(path) == null) {
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(lc);
        appender.setName(path);
        appender.setFile(path + ".log");

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(lc);
        // The parent link lets the policy find the appender's active file when it renames.
        rollingPolicy.setParent(appender);
        rollingPolicy.setFileNamePattern(path + ".%i.log");
        rollingPolicy.setMinIndex(1);
        // At rollover .3 is dropped, .2 becomes .3, .1 becomes .2 and the current file becomes .1,
        // so at most four files exist.
        rollingPolicy.setMaxIndex(3);
        rollingPolicy.start();

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(lc);
        // Parsed by FileSize.valueOf, where "5MB" means 5·1024·1024 bytes; a malformed string
        // throws IllegalArgumentException.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf(maxSize));
        triggeringPolicy.start();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern("%d{dd.MM.yyyy HH:mm:ss.SSS} [%thread] %-5level %logger %marker - %msg%n");
        encoder.start();

        appender.setRollingPolicy(rollingPolicy);
        appender.setTriggeringPolicy(triggeringPolicy);
        appender.setEncoder(encoder);
        // Starting checks that the encoder and policies are set, which is why the setters above
        // come first.
        appender.start();
        logger.addAppender(appender);
      }
    }
    return logger;
  }

  public static Logger configure(String dir, String fileName, String maxSize) {
    // The logger is named after the file, so each file gets its own logger.
    return configure(dir, fileName, maxSize, fileName);
  }
}
