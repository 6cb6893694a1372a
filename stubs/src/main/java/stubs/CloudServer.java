package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a device cloud, not a cloud: an https hub (under /wd/hub) where native sessions run
 * on the device stand-in and web sessions go on to chromedriver, and the REST calls RDT makes:
 * the automate and app-automate session JSON, the session video (made with ffmpeg, as long as the
 * session), its appium, device and text logs (written from what the session did), and app
 * profiles v1 and v2 (the stand-in's own CPU, memory, threads and heap, sampled each second of a
 * native session). The REST hosts are this server's names in the run's network namespace.
 * Start: java stubs.CloudServer [port [webHubUrl [appsDir [keystore.p12 [password [workDir]]]]]]
 */
public class CloudServer extends DeviceServer {
  static final String API = "https://api.browserstack.com";
  static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:").withZone(ZoneOffset.UTC);
  final File workDir;
  final Map<String, List<Map<String, Object>>> profiles = new ConcurrentHashMap<String, List<Map<String, Object>>>();

  public CloudServer(String webHub, File appsDir, File workDir) {
    super(webHub, appsDir);
    this.workDir = workDir;
    workDir.mkdirs();
    Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(this::sample, 1, 1, TimeUnit.SECONDS);
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
    char[] password = (args.length > 4 ? args[4] : "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args.length > 3 ? args[3] : "stubs/target/cloud.p12")) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    new CloudServer(args.length > 1 ? args[1] : "http://127.0.0.1:9515", new File(args.length > 2 ? args[2] : "stubs/apps"),
        new File(args.length > 5 ? args[5] : "stubs/target/cloud")).start(server);
    System.out.println("device cloud stand-in on port " + port);
  }

  /** One sample of each live native session: seconds since its start and the stand-in's own load. */
  void sample() {
    long now = System.currentTimeMillis();
    sessions.forEach((id, s) -> {
      if (!s.web && s.endTime == 0) {
        Map<String, Object> sample = new LinkedHashMap<String, Object>();
        sample.put("ts", (now - s.startTime) / 1000.0);
        sample.put("cpu", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        sample.put("mem", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20);
        sample.put("threads", Thread.activeCount());
        sample.put("heap", Runtime.getRuntime().totalMemory() >> 20);
        profiles.computeIfAbsent(id, key -> new ArrayList<Map<String, Object>>()).add(sample);
      }
    });
  }

  @Override
  protected boolean handleMore(HttpExchange ex, String path) throws Exception {
    String[] p = path.split("/");
    if (path.matches("/(app-)?automate/sessions/[^/]+\\.json")) {
      String id = p[3].replace(".json", "");
      DeviceSession s = sessions.get(id);
      if (s == null)
        return false;
      String base = API + "/stub/sessions/" + id;
      // BrowserStack's session JSON carries further fields, such as duration and os, but this
      // stub's reply holds only the status and the video and log URLs.
      Map<String, Object> session = new LinkedHashMap<String, Object>();
      // Only "running" or "done" is ever reported, so a caller never sees a session that
      // BrowserStack would mark as failed, error or timeout.
      session.put("status", s.endTime > 0 ? "done" : "running");
      session.put("video_url", base + "/video.mp4");
      session.put("appium_logs_url", base + "/appium.log");
      session.put("device_logs_url", base + "/device.log");
      session.put("logs", base + "/text.log");
      reply(ex, 200, GSON.toJson(Map.of("automation_session", session)));
    } else if (path.matches("/api/v[12]/sessions/[^/]+/app_profiling") && sessions.containsKey(p[4])) {
      List<Map<String, Object>> samples = new ArrayList<Map<String, Object>>();
      for (Map<String, Object> sample : profiles.getOrDefault(p[4], new ArrayList<Map<String, Object>>())) {
        Map<String, Object> metrics = new LinkedHashMap<String, Object>();
        metrics.put("ts", sample.get("ts"));
        for (String metric : p[2].equals("v1") ? new String[] { "cpu", "mem" } : new String[] { "threads", "heap" })
          metrics.put(metric, sample.get(metric));
        samples.add(metrics);
      }
      reply(ex, 200, GSON.toJson(p[2].equals("v1") ? samples : Map.of("data", samples)));
    } else if (path.matches("/stub/sessions/[^/]+/video\\.mp4") && sessions.containsKey(p[3])) {
      byte[] video = Files.readAllBytes(video(p[3], sessions.get(p[3])).toPath());
      ex.getResponseHeaders().set("Content-Type", "video/mp4");
      ex.sendResponseHeaders(200, video.length);
      ex.getResponseBody().write(video);
      ex.close();
    } else if (path.matches("/stub/sessions/[^/]+/(appium|device|text)\\.log") && sessions.containsKey(p[3])) {
      byte[] log = log(sessions.get(p[3]), p[4].replace(".log", "")).getBytes();
      ex.getResponseHeaders().set("Content-Type", "text/plain");
      ex.sendResponseHeaders(200, log.length);
      ex.getResponseBody().write(log);
      ex.close();
    } else {
      return false;
    }
    return true;
  }

  /** The session's video: a test pattern as long as the session. */
  synchronized File video(String id, DeviceSession s) throws Exception {
    File video = new File(workDir, id + ".mp4");
    if (!video.exists()) {
      long end = s.endTime > 0 ? s.endTime : System.currentTimeMillis();
      Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
          "-t", String.valueOf(Math.max(1, (end - s.startTime) / 1000.0)), "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
      ffmpeg.waitFor();
    }
    return video;
  }

  static String time(long epochMs) {
    return LOG_TIME.format(Instant.ofEpochMilli(epochMs)) + String.format("%02d", epochMs % 1000 / 10);
  }

  /** A log of what the session did; each line opens with its UTC time, yyyy-MM-dd HH:mm:ss:SS. */
  static String log(DeviceSession s, String kind) {
    StringBuilder log = new StringBuilder(time(s.startTime) + " [" + kind + "] session started on the device stand-in (" + s.platform + ")\n");
    if (kind.equals("appium"))
      log.append(time(s.startTime)).append(" [Appium] Event 'newSessionRequested' logged at ").append(s.startTime).append(" (session)\n");
    synchronized (s) {
      for (String event : s.events) {
        long at = Long.parseLong(event.substring(0, event.indexOf(' ')));
        String what = event.substring(event.indexOf(' ') + 1);
        log.append(time(at)).append(" [").append(kind).append("] ").append(what).append('\n');
        if (what.startsWith("launch app") || what.startsWith("start activity") || what.startsWith("activate app"))
          log.append(time(at)).append(" [").append(kind).append("] START {act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER]}\n")
              .append(time(at)).append(" [").append(kind).append("] app displayed\n");
      }
    }
    if (s.endTime > 0)
      log.append(time(s.endTime)).append(" [").append(kind).append("] session ended\n");
    return log.toString();
  }
}
