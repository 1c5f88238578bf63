/*
 * Writes timestamped, level-tagged log lines to a PrintStream, which is either a given stream or a
 * RollingLogStream file. Most callers use the static methods, which forward to defaultLogger, a
 * Logger on System.err. Each accepted entry is written to the stream, kept in a 20-entry ring
 * history and passed to every registered Reporter. Only entries at or above the logger's level are
 * written, unless forceLogging is set. The defaultLogger constructor can switch output and level
 * from the LOGLEVEL, LOGFILE and LOGSIZE system properties.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.CopyrightInfo;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

/**
 * Message Logger Utility
 *
 */
public final class Logger {
  public static final String VERSION = "$Name: nirvana_3_1 $ - $Revision: 1.28 $";

  /**
   * Levels are indices into levelNames, so any level passed to writeEntry must be in the range
   * 0..7.
   */
  public static final int SUCCESS = 0;
  public static final int INFORMATIVE = 1;
  public static final int WARNING = 2;
  public static final int FAILURE = 3;

  public static final int FATAL = 4;

  public static final int SECURITY = 5;
  public static final int AUDIT = 6;
  public static final int LOG = 7;

  public static final String levelNames[] = {
    "Success", "Informative", "Warning",
    "Failure", "Fatal", "Security", "Audit", "Log"
  };

  /**
   * Shared by all loggers and refreshed inside writeEntry.
   */
  private static String timestamp = new Date().toString();
  private static final long startTime = Clock.getElapsed();

  public static final Logger defaultLogger = new Logger(System.err);

  private PrintStream stream;
  /**
   * With the default FATAL level, only FATAL, SECURITY, AUDIT and LOG entries pass.
   */
  private int level = FATAL;
  private final Vector reporters = new Vector();
  /**
   * Ring of the most recent entries; historyIndex is the next slot to write and historyCount is
   * capped at 20.
   */
  private final String[] history = new String[20];
  private int historyIndex = 0;
  private int historyCount = 0;
  private RollingLogStream fileStream;
  private static boolean forceLogging = false;

  /**
   * Checks against defaultLogger's level, not any other instance's level.
   */
  public static boolean isLoggable(int level){
    if(level < getLevel() && !forceLogging) return false;
    return true;
  }

  public static void closeLogFile(){
    if(defaultLogger.fileStream != null){
      try{
        defaultLogger.fileStream.forceRotate();
      }catch(Exception e){
      }
    }
  }

  /**
   * Writes a closing marker before closing. The stream is closed only when defaultLogger's stream
   * is neither System.err nor System.out.
   */
  private void closeStream(){
    if(stream != null){
      writeEntry(LOG, "--------- Log File Closed ---------");
      stream.println();
      stream.println();
    }
    if(stream != null && defaultLogger != null){
      if (defaultLogger.stream != System.err &&
          defaultLogger.stream != System.out){
          stream.close();
      }
    }
  }

  public static void close(){
    defaultLogger.closeStream();
  }

  public static void setStream(PrintStream newStream){
    defaultLogger.closeStream();
    defaultLogger.stream = newStream;
  }

  public static void setLogFile(String logFileName, int rollSize) throws IOException{
    defaultLogger.closeStream();
    defaultLogger.fileStream = new RollingLogStream(logFileName,
        rollSize);
    defaultLogger.stream = new PrintStream(defaultLogger.fileStream);
    defaultLogger.writeEntry(LOG, CopyrightInfo.copyrightNotice);
  }

  public static void setLogFile(String logFileName) throws IOException{
    setLogFile(logFileName, 100000);
  }

  public static void setDefaultLevel(int level){
    defaultLogger.level = level;
  }

  public void setLevel(int level){
    this.level = level;
  }

  public static boolean isForceLogging() {
    return forceLogging;
  }

  public static void setForceLogging(boolean forceLogging) {
    Logger.forceLogging = forceLogging;
  }

  public static int getLevel(){
    return defaultLogger.level;
  }

  public static Logger getInstance(){
    return defaultLogger;
  }

  public static final void info(String msg) {
    defaultLogger.writeEntry(INFORMATIVE,msg);
  }

  public static final void log(int level, String msg) {
    defaultLogger.writeEntry(level, msg);
  }

  public static final void warning(Throwable error) {
    defaultLogger.writeEntry(WARNING,error);
  }

  public static final void log(int level, Throwable error) {
    defaultLogger.writeEntry(level,error);
  }

  public void addReporter(Reporter reporter) {
    addReporter(reporter,false);
  }

  /**
   * Replay sends the current history to the new reporter, oldest entry first.
   */
  public void addReporter(Reporter reporter,boolean replayHistory) {
    synchronized(reporters) {
      reporters.addElement(reporter);
    }

    if (replayHistory) {
      String[] entries = getHistory();
      for (int i = 0; i < entries.length; i++) {
        reporter.report(entries[i]);
      }
    }
  }

  public void removeReporter(Reporter reporter) {
    synchronized(reporters) {
      reporters.removeElement(reporter);
    }
  }

  public void closeOutput(){
    closeStream();
  }

  /**
   * Once Clock.getElapsed() passes startTime by more than 1000, the timestamp is rebuilt for every
   * entry; before that, the class-load timestamp is used. Any exception, including from a
   * reporter, is swallowed.
   */
  public synchronized void writeEntry(int level,String message) {
    if (this.level > level && !forceLogging) {
      return;
    }

    try {
      if ((startTime + 1000) < Clock.getElapsed()) {
        timestamp = new Date().toString();
      }
      String msg = "[" + timestamp + "]," + levelNames[level] + "," + message;

      synchronized (history) {
        history[historyIndex] = msg;
        historyIndex++;
        if (historyCount < history.length) {
          historyCount++;
        }

        if (historyIndex == history.length) {
          historyIndex = 0;
        }
      }

      stream.println(msg);
      for (int i = 0; i < reporters.size(); i++) {
        Reporter reporter = (Reporter) reporters.elementAt(i);
        reporter.report(msg);
      }
    }
    catch(Exception e){
    }
  }

  /**
   * Logs the message, or the class name if there is no message, then the stack trace to the same
   * stream.
   */
  public void writeEntry(int level,Throwable error) {
    if (this.level > level && !forceLogging) {
      return;
    }

    writeEntry(level,describe(error));
    error.printStackTrace(stream);
  }

  public void writeException(int level, Exception e) {
    if (this.level > level && !forceLogging) {
        return;
    }

    writeEntry(level, describe(e));
    e.printStackTrace(stream);
  }
  
  /**
   * Until 20 entries exist, reading starts at slot 0; after that it starts at historyIndex, the
   * oldest entry. Example: after 22 entries, historyIndex is 2, so slots 2..19 and then 0..1 are
   * read.
   */
  public String[] getHistory() {
    String[] history = new String[historyCount];

    synchronized(this.history) {
      int localIndex = historyIndex;
      if (historyCount != this.history.length) {
        localIndex = 0;
      }

      for (int i = 0; i < historyCount; i++) {
        if (localIndex == this.history.length) {
          localIndex = 0;
        }
        history[i] = this.history[localIndex];
        localIndex++;
      }
    }

    return history;
  }

  /**
   * Logging to a file needs a non-empty LOGLEVEL property; LOGSIZE defaults to 100000. If LOGLEVEL
   * is not an integer, the level stays FATAL.
   */
  public Logger(PrintStream stream) {
    closeStream();
    this.stream = stream;

    if (!fEnvironment.isAnApplet()) {
      String levelProperty = System.getProperty("LOGLEVEL",null);
      if ((levelProperty == null) || (levelProperty.length() == 0)) {
        return;
      }

      String logFileName = System.getProperty("LOGFILE",null);
      String rollSize = System.getProperty("LOGSIZE","100000");

      if (logFileName != null) {
        try {
          closeStream();
          this.stream = new PrintStream(new RollingLogStream(logFileName,Long.parseLong(rollSize)));
          writeEntry(LOG, CopyrightInfo.copyrightNotice);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (levelProperty.trim().length() >= 1) {
          try {
              level = Integer.parseInt(levelProperty);
          } catch (Exception ignore) {
          }
      }
    }
  }

  public Logger(String filePrefix, int fileSize) throws IOException {
    closeStream();
    this.fileStream = new RollingLogStream(filePrefix, fileSize);
    this.stream = new PrintStream(fileStream);
    writeEntry(LOG, CopyrightInfo.copyrightNotice);
  }

  /**
   * Falls back to the exception's class name when the message is null or empty.
   */
  private static String describe(Throwable error) {
    if (error != null) {
        if(error.getMessage() != null  && error.getMessage().length() > 0)
            return error.getMessage();
        else
            return error.getClass().toString();
    } else
        return  "Unknown exception raised, is Null";
  }

}
