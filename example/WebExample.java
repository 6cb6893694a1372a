/*
 * Serves PAGE from an HTTP server on a free local port, saves the session parameters and notes how
 * long the page stats log already is. RDTMain then opens the page, types, clicks, waits, finds and
 * asserts, and the page record is printed after each numbered action. Once the session ends and
 * the server stops, only the bytes added to rdt_page_stats.log during this run are printed.
 */
import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

/**
 * Plays the host's part for one local web session: serves a small page, sets the session's
 * parameters, runs a user script through RDTMain and prints what came back.
 */
public class WebExample {
  /**
   * Clicking Go sets #msg to "Hello " plus the input's value, so typing Ada yields "Hello Ada",
   * the text the textEquals assertion expects.
   */
  static final String PAGE = "<html><body><h1 id='title'>RDT example</h1><input id='user'>"
      + "<button id='go' onclick=\"document.getElementById('msg').textContent='Hello '+document.getElementById('user').value\">Go</button>"
      + "<p id='msg'></p></body></html>";

  public static void main(String[] args) throws Exception {
    // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // PAGE is all ASCII, so its char count equals the number of bytes written.
      ex.sendResponseHeaders(200, PAGE.length());
      ex.getResponseBody().write(PAGE.getBytes());
      ex.close();
    });
    server.start();

    NSApi nsApi = new NSApi();
    nsApi.messageFactory = new MessageFactory();
    nsApi.ns_save_string("local", "env");
    nsApi.ns_save_string("linux", "platform");
    nsApi.ns_save_string("chrome", "browser");
    nsApi.ns_save_string("desktop", "device");
    // Read back through the {user} references in the value options below.
    nsApi.ns_save_string("Ada", "user");

    RDTTestConfig testConfig = RDTTestConfig.builder().mode(0).deviceType(1).build();
    testConfig.setWaitTimeOut(2);
    String testRun = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid();
    // File.length gives 0 when the log does not exist yet; this offset later skips lines written
    // by earlier runs.
    long statsBefore = new File(testRun, "rdt_page_stats.log").length();
    RDTMain main = new RDTMain();
    main.init_rdt_session(testConfig, new RDTNSApiImpl(nsApi));

    // The real port is read back from the server, since 0 was requested.
    main.ns_open_url(1, "Open", "url=http://127.0.0.1:" + server.getAddress().getPort() + "/");
    print(main, 1);
    main.ns_send_keys(2, "Type", "id=user", "value={user}");
    print(main, 2);
    // The first selector matches nothing on the page, the xpath one matches the button.
    // heroElement_id=msg names the hero: lower-cased, "heroelement_id" loses its "heroelement"
    // prefix and then the leading "_", leaving "id".
    main.ns_click(3, "Go", "id=no-such-button", "xpath=//button[@id='go']", "heroElement_id=msg");
    print(main, 3);
    System.out.println("ns_waitfor_element id=msg: " + main.ns_waitfor_element("id=msg"));
    NSElement title = main.ns_find_element("csspath=#title");
    System.out.println("ns_find_element csspath=#title: " + title.getElement().getText());
    // The value holds {user}, so RDTAssertion evaluates it to "Hello Ada"; it would become null if
    // the parameter were unresolved.
    System.out.println("ns_assert: " + main.ns_assert("textEquals", "id=msg", "value=Hello {user}"));
    main.ns_click(4, "Missing", "id=not-on-page");
    print(main, 4);
    // Fails and marks the latest started page, page 4, with status 1 and load time 0, so the
    // second print of page 4 differs from the first.
    System.out.println("ns_assert: " + main.ns_assert("textContains", "id=msg", "value=Bye"));
    print(main, 4);
    main.exit_rdt_session();
    server.stop(0);

    byte[] stats = Files.readAllBytes(Paths.get(testRun, "rdt_page_stats.log"));
    // Decodes only the bytes past statsBefore, using the platform's default charset.
    System.out.print("Page stats at the host (" + testRun + "/rdt_page_stats.log):\n" + new String(stats, (int) statsBefore, stats.length - (int) statsBefore));
  }

  static void print(RDTMain main, int pageId) {
    // status, load time (s), partition, assertion applied, stop session on assertion fail
    System.out.println("page " + pageId + ": " + Arrays.toString(main.getPageInfoForEndPage(pageId)));
  }
}
