/*
 * handle sends each request down one of four paths: a new session goes to newSession, and a known
 * session id goes to command when the session has a screen or to forward when it does not.
 * Anything else goes to handleMore. Any exception along the way becomes a 500 reply.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for an Appium server with one device, not a device: a WebDriver server whose app is a
 * UI XML file in Android's page-source shape (the session's "app" capability: a path, or
 * "bs://<id>" for <appsDir>/<id>.xml). It answers the calls RDT makes: sessions, find element by
 * xpath, id (resource-id), class name, accessibility id (content-desc) and view matcher (withText,
 * withContentDescription), click, send keys, text, displayed, screenshot (a PNG whose colour
 * follows the screen's state), launch app, start activity, activate app and touch perform, all
 * recorded. Sessions without an app go on to the web hub (chromedriver), without the device
 * cloud's own capabilities.
 * Start: java stubs.DeviceServer [port [webHubUrl [appsDir]]]
 */
public class DeviceServer implements HttpHandler {
  static final String ELEMENT_KEY = "element-6066-11e4-a52e-4f735466cecf";
  static final Gson GSON = new Gson();

  /** One session on the device: its screen and what was done, each event with its epoch ms. */
  public static class DeviceSession {
    public final long startTime = System.currentTimeMillis();
    public volatile long endTime;
    public final String platform;
    public final boolean web;
    public final List<String> events = new ArrayList<String>();
    final Document screen;
    final List<Element> elements = new ArrayList<Element>();

    DeviceSession(String platform, Document screen) {
      this.platform = platform;
      this.screen = screen;
      this.web = screen == null;
    }

    synchronized void record(String event) {
      events.add(System.currentTimeMillis() + " " + event);
    }

    /** What the screen shows: the texts on it and what was done to it. */
    synchronized String state() {
      StringBuilder sb = new StringBuilder(events.size() + ":");
      NodeList all = screen.getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++)
        sb.append(((Element) all.item(i)).getAttribute("text")).append('|');
      for (String event : events)
        sb.append(event.substring(event.indexOf(' ')));
      return sb.toString();
    }
  }

  final String webHub;
  final File appsDir;
  public final Map<String, DeviceSession> sessions = new ConcurrentHashMap<String, DeviceSession>();
  final HttpClient http = HttpClient.newHttpClient();

  public DeviceServer(String webHub, File appsDir) {
    this.webHub = webHub;
    this.appsDir = appsDir;
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 4723;
    DeviceServer server = new DeviceServer(args.length > 1 ? args[1] : "http://127.0.0.1:9515", new File(args.length > 2 ? args[2] : "stubs/apps"));
    server.start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    System.out.println("device stand-in on port " + port);
  }

  public void start(HttpServer server) {
    server.createContext("/", this);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
  }

  @Override
  public void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getPath().replaceFirst("^/wd/hub", "");
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String[] p = path.split("/");
      if (path.equals("/session") && ex.getRequestMethod().equals("POST")) {
        newSession(ex, body);
      } else if (p.length > 2 && p[1].equals("session") && sessions.containsKey(p[2])) {
        DeviceSession session = sessions.get(p[2]);
        if (session.web)
          forward(ex, path, body, p[2]);
        else
          command(ex, session, p, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
      } else if (!handleMore(ex, path)) {
        // An unknown session id does not get the W3C WebDriver error invalid session id. It falls
        // through to handleMore and then gets 404 unknown command.
        error(ex, 404, "unknown command", path);
      }
    } catch (Exception e) {
      try {
        error(ex, 500, "unknown error", String.valueOf(e));
      } catch (Exception ignored) {
      }
    }
  }

  /** Further requests of a server built on this one; false when none matches. */
  protected boolean handleMore(HttpExchange ex, String path) throws Exception {
    return false;
  }

  private void newSession(HttpExchange ex, String body) throws Exception {
    JsonObject requested = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("capabilities");
    JsonObject caps = requested.has("alwaysMatch") ? requested.getAsJsonObject("alwaysMatch") : new JsonObject();
    // Only the first firstMatch entry is merged over alwaysMatch, with no validation. W3C
    // WebDriver instead tries each firstMatch entry in turn and rejects a key that appears in
    // both.
    if (requested.has("firstMatch"))
      requested.getAsJsonArray("firstMatch").get(0).getAsJsonObject().entrySet().forEach(cap -> caps.add(cap.getKey(), cap.getValue()));
    String platform = caps.has("platformName") ? caps.get("platformName").getAsString() : "";
    String app = caps.has("appium:app") ? caps.get("appium:app").getAsString() : null;
    if (app == null) {
      caps.remove("bstack:options");
      caps.keySet().removeIf(key -> key.startsWith("browserstack.") || key.equals("otherApps"));
      if (caps.has("browserVersion") && caps.get("browserVersion").getAsString().equals("latest"))
        caps.remove("browserVersion");
      String created = send("POST", webHub + "/session", "{\"capabilities\":{\"alwaysMatch\":" + caps + "}}").body();
      JsonObject value = JsonParser.parseString(created).getAsJsonObject().getAsJsonObject("value");
      if (value.has("sessionId"))
        sessions.put(value.get("sessionId").getAsString(), new DeviceSession(platform, null));
      reply(ex, 200, created);
      return;
    }
    File appFile = app.startsWith("bs://") ? new File(appsDir, app.substring(5) + ".xml") : new File(app);
    if (!appFile.isFile()) {
      error(ex, 500, "session not created", "no app at " + appFile);
      return;
    }
    String id = UUID.randomUUID().toString();
    DeviceSession session = new DeviceSession(platform, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(appFile));
    sessions.put(id, session);
    caps.addProperty("platformName", platform);
    reply(ex, 200, GSON.toJson(Map.of("value", Map.of("sessionId", id, "capabilities", caps))));
  }

  private void command(HttpExchange ex, DeviceSession s, String[] p, JsonObject json) throws Exception {
    String cmd = String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length));
    Object value = null;
    if (cmd.isEmpty() && ex.getRequestMethod().equals("DELETE")) {
      // A deleted session only gets an end time and stays in the map, so later commands on it
      // still succeed. In W3C WebDriver they fail with invalid session id.
      s.endTime = System.currentTimeMillis();
    } else if (cmd.equals("element")) {
      Element found = find(s, json.get("using").getAsString(), json.get("value").getAsString());
      if (found == null) {
        error(ex, 404, "no such element", "no element for " + json);
        return;
      }
      synchronized (s) {
        s.elements.add(found);
        value = Map.of(ELEMENT_KEY, String.valueOf(s.elements.size() - 1));
      }
    } else if (p.length > 5 && p[3].equals("element")) {
      Element ele = s.elements.get(Integer.parseInt(p[4]));
      switch (p[5]) {
      // A click only records an event and leaves the screen document unchanged, so no view opens
      // or closes as it would on a device.
      case "click": s.record("click " + describe(ele)); break;
      case "value": synchronized (s) { ele.setAttribute("text", ele.getAttribute("text") + json.get("text").getAsString()); } break;
      case "clear": synchronized (s) { ele.setAttribute("text", ""); } break;
      case "text": value = ele.getAttribute("text"); break;
      // Displayed reads the element's displayed attribute, true unless it is "false", and does not
      // measure visibility.
      case "displayed": value = !"false".equals(ele.getAttribute("displayed")); break;
      case "attribute": value = ele.hasAttribute(p[6]) ? ele.getAttribute(p[6]) : null; break;
      default: error(ex, 404, "unknown command", cmd); return;
      }
    } else if (cmd.equals("screenshot")) {
      value = Base64.getEncoder().encodeToString(screenshot(s.state()));
    } else if (cmd.equals("appium/app/launch")) {
      s.record("launch app");
    } else if (cmd.equals("appium/device/start_activity") || cmd.equals("appium/device/activate_app")) {
      String app = json.has("appPackage") ? json.get("appPackage").getAsString() : json.has("bundleId") ? json.get("bundleId").getAsString() : "";
      if (!app.equals(s.screen.getDocumentElement().getAttribute("package"))) {
        error(ex, 500, "unknown error", "app " + app + " is not installed");
        return;
      }
      s.record((cmd.endsWith("start_activity") ? "start activity " : "activate app ") + json);
    } else if (cmd.equals("touch/perform")) {
      s.record("touch " + json.get("actions"));
    } else {
      error(ex, 404, "unknown command", cmd);
      return;
    }
    reply(ex, 200, GSON.toJson(java.util.Collections.singletonMap("value", value)));
  }

  private static String describe(Element ele) {
    return ele.getTagName() + "[" + ele.getAttribute("resource-id") + " " + ele.getAttribute("content-desc") + "]";
  }

  private Element find(DeviceSession s, String using, String value) throws Exception {
    if (using.equals("xpath")) {
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(value, s.screen, XPathConstants.NODESET);
      return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }
    NodeList all = s.screen.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element ele = (Element) all.item(i);
      String id = ele.getAttribute("resource-id");
      boolean match;
      switch (using) {
      case "id": match = id.equals(value) || id.endsWith(":id/" + value); break;
      case "class name": match = ele.getTagName().equals(value); break;
      case "accessibility id": match = ele.getAttribute("content-desc").equals(value); break;
      case "-android viewmatcher":
        JsonObject matcher = JsonParser.parseString(value).getAsJsonObject();
        String attribute = Map.of("withText", "text", "withContentDescription", "content-desc").get(matcher.get("name").getAsString());
        if (attribute == null)
          throw new IllegalArgumentException("unsupported view matcher " + matcher.get("name"));
        match = ele.getAttribute(attribute).equals(matcher.getAsJsonArray("args").get(0).getAsString());
        break;
      default: throw new IllegalArgumentException("unsupported locator strategy " + using);
      }
      if (match)
        return ele;
    }
    return null;
  }

  static byte[] screenshot(String state) throws Exception {
    BufferedImage image = new BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB);
    // The image is a 72 by 128 block of one colour taken from the state string's hash, not a
    // capture of a screen, so equal states give identical PNGs.
    int rgb = new Color(state.hashCode()).getRGB();
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        image.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private void forward(HttpExchange ex, String path, String body, String id) throws Exception {
    HttpResponse<String> resp = send(ex.getRequestMethod(), webHub + path, body);
    if (path.equals("/session/" + id) && ex.getRequestMethod().equals("DELETE"))
      sessions.get(id).endTime = System.currentTimeMillis();
    reply(ex, resp.statusCode(), resp.body());
  }

  HttpResponse<String> send(String method, String url, String body) throws Exception {
    HttpRequest.BodyPublisher publisher = method.equals("POST") ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody();
    return http.send(HttpRequest.newBuilder(URI.create(url)).method(method, publisher).header("Content-Type", "application/json").build(),
        HttpResponse.BodyHandlers.ofString());
  }

  static void error(HttpExchange ex, int status, String error, String message) throws Exception {
    reply(ex, status, GSON.toJson(Map.of("value", Map.of("error", error, "message", message, "stacktrace", ""))));
  }

  static void reply(HttpExchange ex, int status, String json) throws Exception {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
