package com.dorrerio.rdt;

import static org.junit.Assert.*;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cloud sessions through RDTMain against the device-cloud stand-in (run inside the network
 * namespace of stubs/start.sh), and the rules RDTCloudApi's artefacts rest on.
 */
public class CloudJobsTest extends RDTTestSupport {
  /**
   * Paths relative to rbu_logs, filled once by runTheDebuggingStart; tests read it and never
   * change it.
   */
  static List<String> nativeArtefacts;
  static String nativeStats;

  /**
   * The folder is built from NS_WDIR, test run 1234 (the testId that NSApi reports) and the
   * current partition, so it only matches sessions of that test run.
   */
  static File rbuLogs() {
    return new File(RDTConstant.NS_WDIR + "/logs/TR1234/" + RDTUtils.getCurrentPartition() + "/rbu_logs");
  }

  /** Files of the current partition's rbu_logs written since a moment, relative to rbu_logs. */
  static List<String> writtenSince(long since) throws Exception {
    Path rbu = rbuLogs().toPath();
    try (Stream<Path> files = Files.walk(rbu)) {
      // Files are selected by modification time, so a file that existed before but was rewritten
      // during the run is included as well.
      return files.filter(f -> f.toFile().isFile() && f.toFile().lastModified() >= since).map(f -> rbu.relativize(f).toString()).collect(Collectors.toList());
    }
  }

  static String find(List<String> files, String regex) {
    // String.matches must match the whole relative path, so the regexes spell out the subfolder
    // with "/". On failure the AssertionError lists every file found, which shows what the run did
    // produce.
    return files.stream().filter(f -> f.matches(regex)).findFirst().orElseThrow(() -> new AssertionError("no " + regex + " in " + files));
  }

  /** The code's own debugging start: native app on the cloud, proxy 1234, two clicks. */
  @BeforeClass
  public static void runTheDebuggingStart() throws Exception {
    // Rounds down to the whole second, for example 7359 ms becomes 7000. File systems that store
    // modification times in whole seconds would otherwise make a file written in that same second
    // look older than the start.
    long since = System.currentTimeMillis() / 1000 * 1000;
    // The byte length before the run, so readFrom returns only the lines this run appends;
    // File.length gives 0 when the log does not exist yet.
    long stats = testRunFile("rdt_page_stats.log").length();
    try {
      RDTMain.main(new String[0]);
    } finally {
      // Resets the static debugLevel to 0 even when main throws, so the sessions the other tests
      // start are not affected by it.
      RDTMain.debugLevel = 0;
    }
    nativeArtefacts = writtenSince(since);
    nativeStats = readFrom("rdt_page_stats.log", stats);
  }

  @Test
  public void nativeCloudSessionLeavesItsArtefacts() {
    // Page 0 (Click_1) and page 1 (Click_2) each need their own V_ video and clip snapshot,
    // alongside the session-level video, logs and profiles.
    for (String artefact : new String[] { "sessionVideos/session_video_.*\\.mp4", "logs/appium_.*\\.log", "logs/device_.*\\.log", "logs/text_.*\\.log",
        "appProfile/profile_.*\\.json", "appProfile/profileV2_.*\\.json", "appProfile/profile_.*\\.csv", "videos/V_.*_0\\.mp4", "videos/V_.*_1\\.mp4",
        "snap_shots/clip_.*_0_0_\\d+_\\d+_\\d+\\.jpeg", "snap_shots/clip_.*_1_0_\\d+_\\d+_\\d+\\.jpeg" })
      find(nativeArtefacts, artefact);
    // Stat fields are id|name|status|start|end|loadTime|heroTime|partition|deviceInfo|url. Both
    // pages must pass with status 0, and the last line must end with the cloud device and a null
    // url.
    assertTrue(nativeStats, nativeStats.matches("0\\|Click_1\\|0\\|.*\n1\\|Click_2\\|0\\|.*Mobile:android:Samsung Galaxy S21\\|null\n"));
  }

  @Test
  public void profileTimesAreMadeAbsoluteWithTheSessionStartFromTheAppiumLog() throws Exception {
    File rbu = rbuLogs();
    String appiumLog = Files.readString(new File(rbu, find(nativeArtefacts, "logs/appium_.*\\.log")).toPath());
    // (?s) lets .* run across lines. If the newSessionRequested line is missing, replaceAll leaves
    // the whole log unchanged and parseLong fails.
    long sessionStart = Long.parseLong(appiumLog.replaceAll("(?s).*newSessionRequested' logged at (\\d+).*", "$1"));
    String v1 = Files.readString(new File(rbu, find(nativeArtefacts, "appProfile/profile_.*\\.json")).toPath());
    // The first sample's ts in the v1 profile, which is in seconds since the session start.
    double firstTs = Double.parseDouble(v1.replaceAll("(?s)^\\[\\{\"ts\":([0-9.]+),.*", "$1"));
    List<String> csv = Files.readAllLines(new File(rbu, find(nativeArtefacts, "appProfile/profile_.*\\.csv")).toPath());
    assertEquals("timestamp,v1_cpu,v1_mem,v2_threads,v2_heap", csv.get(0));
    // The first CSV timestamp is the session start plus ts in milliseconds, for example 5000 +
    // round(1.002 * 1000) = 6002.
    assertEquals(sessionStart + Math.round(firstTs * 1000), Long.parseLong(csv.get(1).split(",")[0]));
  }

  static double seconds(File video) throws Exception {
    // Prints only the container duration, without the key, so stdout parses straight into a number
    // of seconds.
    Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()).start();
    return Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim());
  }

  @Test
  public void pageVideosLastAsLongAsTheirPagesAndMakeUpTheSessionVideo() throws Exception {
    File rbu = rbuLogs();
    double total = 0;
    // One stats line per page: page[0] selects that page's V_ video, and page[5] is its load time
    // in seconds, which the video length must match within 0.11 s.
    for (String line : nativeStats.split("\n")) {
      String[] page = line.split("\\|");
      double seconds = seconds(new File(rbu, find(nativeArtefacts, "videos/V_.*_" + page[0] + "\\.mp4")));
      assertEquals(Double.parseDouble(page[5]), seconds, 0.11);
      total += seconds;
    }
    // The page videos together must last as long as the session video, within the same 0.11 s.
    assertEquals(total, seconds(new File(rbu, find(nativeArtefacts, "sessionVideos/session_video_.*\\.mp4"))), 0.11);
  }

  @Test
  public void swipeOnACloudDeviceIsOneGesture() throws Exception {
    RDTMain app = startSession(RDTTestConfig.builder().mode(1).deviceType(0).testApp("bs://YOUR_APP_ID").build(),
        Map.of("env", "cloud", "platform", "android", "device", "Samsung Galaxy S21"));
    try {
      assertTrue(app.ns_swipe(500, 1800, 500, 400));
      String log = new String(new URL("https://api.browserstack.com/stub/sessions/" + app.ns_get_driver().getSessionId() + "/appium.log").openStream().readAllBytes());
      // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one counts
      // the occurrences; one "] touch " gives two pieces and a count of 1.
      assertEquals(log, 1, log.split("\\] touch ", -1).length - 1);
    } finally {
      // Quitting in finally ends the cloud session even when an assertion fails.
      app.ns_get_driver().quit();
    }
  }

  @Test
  public void aFailingSessionLookupWaitsBetweenRetries() throws Exception {
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(1).build();
    // No host parameters are needed here; the lookup only has to fail for an unknown session id.
    RDTCloudApi cloudApi = new RDTCloudApi(testConfig, hostApi(Map.of()), null);
    Thread download = new Thread(() -> cloudApi.downloadVideoForSession("no-such-session", testConfig, 0, RDTUtils.getCurrentPartition()));
    // As a daemon, a download thread that never stops cannot keep the JVM alive after the tests.
    download.setDaemon(true);
    download.start();
    Thread.sleep(2000);
    download.interrupt();
    // The thread must stop within 5 s of the interrupt, which holds only if the wait between
    // lookup retries responds to interruption.
    download.join(5000);
    assertFalse(download.isAlive());
  }

  @Test
  public void cloudWebSessionWithAProxyLeavesItsVideoAndFrames() throws Exception {
    long since = System.currentTimeMillis() / 1000 * 1000;
    RDTMain web = startSession(RDTTestConfig.builder().mode(0).deviceType(1).build(),
        Map.of("env", "cloud", "platform", "linux", "browser", "chrome", "proxy_port", "8888"));
    web.ns_open_url(1, "Open", pageUrl());
    web.ns_click(2, "Go", "id=go");
    // Index 0 of the page info is the status; 0 means the click on page 2 passed.
    assertEquals(0, web.getPageInfoForEndPage(2)[0]);
    web.exit_rdt_session();
    List<String> files = writtenSince(since);
    find(files, "sessionVideos/session_video_.*\\.mp4");
    find(files, "sessionVideos/image_\\d+/1\\.jpeg");
  }

  @Test
  public void profilesMergeSideBySideByTime() throws Exception {
    File dir = Files.createTempDirectory("rdt-profile").toFile();
    File v1 = new File(dir, "profile_1.json"), v2 = new File(dir, "profileV2_1.json");
    Files.writeString(v1.toPath(), "[{\"ts\":0,\"cpu\":1.5},{\"ts\":1,\"cpu\":2}]");
    Files.writeString(v2.toPath(), "{\"data\":[{\"ts\":2,\"fps\":29},{\"ts\":1,\"fps\":30}]}");
    RDTTestConfig testConfig = RDTTestConfig.builder().build();
    // Sample ts values are seconds added to this base, for example ts 1 gives 5000 + 1000 = 6000.
    testConfig.setDriverInitializedTime(5000);
    new AppProfileJsonToCSV(testConfig).MergeV1WithV2Json(v1.getPath(), v2.getPath());
    // v2 rows arrive out of order (2, then 1), yet the CSV is sorted by time. Rows with the same
    // ts are merged into one line, a metric absent at a time is an empty cell, and the columns get
    // v1_/v2_ prefixes. The CSV is written next to v1 under v1's number.
    assertEquals(List.of("timestamp,v1_cpu,v2_fps", "5000,1.5,", "6000,2,30", "7000,,29"), Files.readAllLines(new File(dir, "profile_1.csv").toPath()));
  }
}
