/*
 * Stand-in for the maker's WebRTC org.webrtc.Logging, which no registry serves with these members.
 * Only what SidSDK calls: messages go to android.util.Log, to a trace file and to log sinks in a folder.
 */
package org.webrtc;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Logging {

  public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }

  public enum TraceLevel { TRACE_NONE, TRACE_ERROR, TRACE_WARNING, TRACE_INFO, TRACE_ALL }

  private static final class LogSink
  {
    final File file;
    final int maxSize;
    final int severity;

    LogSink(File file, int maxSize, int severity)
    {
      this.file = file;
      this.maxSize = maxSize;
      this.severity = severity;
    }
  }

  private static Severity debugOutputSeverity = null;
  private static boolean logThreads = false;
  private static boolean logTimeStamps = false;
  private static String tracePath = null;
  private static EnumSet<TraceLevel> traceLevels = EnumSet.noneOf(TraceLevel.class);
  private static final Map<Long, LogSink> sinks = new HashMap<>();
  private static long nextSink = 1;

  public static synchronized void enableLogToDebugOutput(Severity severity)
  {
    debugOutputSeverity = severity;
  }

  public static synchronized void enableLogThreads()
  {
    logThreads = true;
  }

  public static synchronized void enableLogTimeStamps()
  {
    logTimeStamps = true;
  }

  public static synchronized void enableTracing(String path, EnumSet<TraceLevel> levels)
  {
    tracePath = path;
    traceLevels = EnumSet.copyOf(levels);
  }

  public static synchronized long addLogSink(String dirPath, int maxSize, int severity)
  {
    long handle = nextSink++;
    sinks.put(handle, new LogSink(new File(dirPath, "webrtc_log_" + handle + ".txt"), maxSize, severity));
    return handle;
  }

  public static synchronized void removeLogSink(long handle)
  {
    sinks.remove(handle);
  }

  public static void d(String tag, String message)
  {
    log(Severity.LS_INFO, TraceLevel.TRACE_INFO, tag, message);
  }

  public static void w(String tag, String message)
  {
    log(Severity.LS_WARNING, TraceLevel.TRACE_WARNING, tag, message);
  }

  public static void e(String tag, String message)
  {
    log(Severity.LS_ERROR, TraceLevel.TRACE_ERROR, tag, message);
  }

  private static synchronized void log(Severity severity, TraceLevel traceLevel, String tag, String message)
  {
    if (logThreads)
    {
      message = "[" + Thread.currentThread().getName() + "] " + message;
    }
    if (logTimeStamps)
    {
      message = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message;
    }
    if (debugOutputSeverity == null || severity.compareTo(debugOutputSeverity) >= 0)
    {
      if (severity == Severity.LS_ERROR)
      {
        Log.e(tag, message);
      }
      else if (severity == Severity.LS_WARNING)
      {
        Log.w(tag, message);
      }
      else
      {
        Log.d(tag, message);
      }
    }
    String line = severity + " " + tag + ": " + message + "\n";
    if (tracePath != null && (traceLevels.contains(TraceLevel.TRACE_ALL) || traceLevels.contains(traceLevel)))
    {
      append(new File(tracePath), line, false);
    }
    for (LogSink sink : sinks.values())
    {
      if (severity.ordinal() >= sink.severity)
      {
        append(sink.file, line, sink.file.length() + line.length() > sink.maxSize);
      }
    }
  }

  private static void append(File file, String line, boolean afresh)
  {
    try (Writer writer = new FileWriter(file, !afresh))
    {
      writer.write(line);
    }
    catch (IOException e)
    {
      Log.w("Logging", "cannot write " + file + ": " + e);
    }
  }
}
