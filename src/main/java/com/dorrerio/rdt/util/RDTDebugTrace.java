/*
 * Appends one line per call to the test run's trace file: timestamp, the five session ids and the
 * message, separated by '|'.
 */
package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * The test run's trace file, NS_WDIR/logs/TR<testId>/rdt_debug_trace.log, shared by all sessions of
 * the process.
 */
public class RDTDebugTrace {
  private File traceFile;

  public RDTDebugTrace(String testId) {
    traceFile = new File(RDTConstant.NS_WDIR + "/logs/TR" + testId + "/rdt_debug_trace.log");
    // The folders are created up front so that the first write finds them.
    traceFile.getParentFile().mkdirs();
  }

  /**
   * Synchronized on the instance, so sessions sharing RDTUtils.debugTraceLog write whole lines,
   * one at a time.
   */
  public synchronized void debugLog(NSApi nsApi, String msg) {
    // Opened in append mode and closed after each line.
    try (FileWriter fw = new FileWriter(traceFile, true)) {
      fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "|" + nsApi.ns_get_nvmid() + "|" + nsApi.ns_get_userid()
          + "|" + nsApi.ns_get_sessinst() + "|" + nsApi.ns_get_groupid() + "|" + nsApi.ns_get_sessid() + "|" + msg + "\n");
    } catch (Exception e) {
      // Write errors are logged, never thrown to the caller.
      Log.stackTraceLog(RDTDebugTrace.class.getName(), "debugLog", null, null, "Error writing trace file " + traceFile, e);
    }
  }
}
