/*
 * Captures run on their own thread, written as 1.png, 2.png and on into a folder fixed at first
 * use. Callers start it once, call setRunning(false) and then removeScreenShots, which joins the
 * thread; without stopping it first that join would never return. Deduplication compares each file
 * only with the one before it in sorted order.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * While running, saves a screenshot of the device every delay ms into the session's folder,
 * NS_WDIR/logs/TR<testid>/<partition>/rbu_logs/screen_shots_<session ids>/.
 */
public class RDTScreenshotThread extends Thread {
  private NSApi nsApi;
  private RemoteWebDriver driver;
  private int delayMs;
  /**
   * Volatile so the loop sees a stop set from another thread.
   */
  private volatile boolean running = true;
  private File folder;

  public RDTScreenshotThread(NSApi nsApi, RemoteWebDriver driver, int delayMs) {
    this.nsApi = nsApi;
    this.driver = driver;
    this.delayMs = delayMs;
  }

  /** Starts capturing once; later calls, such as a second app launch, leave it running. */
  @Override
  public synchronized void start() {
    if (getState() == State.NEW)
      super.start();
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  private File getFolder() {
    // The partition is read once, so all shots of a session stay in one folder.
    if (folder == null)
      folder = new File(RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/screen_shots_"
          + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid());
    return folder;
  }

  @Override
  public void run() {
    getFolder().mkdirs();
    for (int index = 1; running; index++) {
      try {
        Files.write(new File(folder, index + ".png").toPath(), driver.getScreenshotAs(OutputType.BYTES));
      } catch (Exception e) {
        // Once running is false a failed capture is no longer logged.
        if (running)
          Log.stackTraceLog(RDTScreenshotThread.class.getName(), "run", null, null, "Error in taking screenshot - " + e.getMessage(), e);
      }
      try {
        Thread.sleep(delayMs);
      } catch (InterruptedException e) {
        // An interrupt ends capture without a final shot.
        return;
      }
    }
  }

  /**
   * Waits for capture to end, then deletes each screenshot identical to the one before it.
   */
  public void removeScreenShots() {
    try {
      join();
      File[] files = getFolder().listFiles();
      if (files == null)
        return;
      Arrays.sort(files, new RDTCloudApi.NumericalNameComparator());
      byte[] previous = null;
      for (File file : files) {
        byte[] current = Files.readAllBytes(file.toPath());
        // previous moves on even past deleted files, so shots A, A, A, B keep only 1.png and
        // 4.png.
        if (Arrays.equals(previous, current))
          file.delete();
        previous = current;
      }
    } catch (Exception e) {
      Log.stackTraceLog(RDTScreenshotThread.class.getName(), "removeScreenShots", null, null, e.getMessage(), e);
    }
  }
}
