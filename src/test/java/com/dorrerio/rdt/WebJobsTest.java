/*
 * These tests check the web jobs of a local session on Chrome through the local hub. One session
 * is started and page 1 opened before any test, and that session is shared. Tests that need the
 * page in its initial state reopen it as page 1, while the others use their own page ids so their
 * status, read with getPageInfoForEndPage, is not overwritten. The exit, remote-debug and config
 * tests make their own sessions or drivers.
 */
package com.dorrerio.rdt;

import static org.junit.Assert.*;

import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.conf.RDTTestConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebDriver;

/** The web jobs of a local session, through RDTMain against Chrome on the local hub. */
public class WebJobsTest extends RDTTestSupport {
  /**
   * user=Ada gives the {user} placeholders a value; device "desktop" ends up in the stats' device
   * info.
   */
  static final Map<String, String> PARAMS = Map.of("env", "local", "platform", "linux", "browser", "chrome", "device", "desktop", "user", "Ada");
  static RDTMain main;

  @BeforeClass
  public static void init() throws Exception {
    main = startSession(RDTTestConfig.builder().mode(0).deviceType(1).build(), PARAMS);
    main.ns_open_url(1, "Open", pageUrl());
  }

  @AfterClass
  public static void exit() throws Exception {
    main.exit_rdt_session();
  }

  @Test
  public void initOpensTheBrowserOnTheHub() {
    assertEquals("chrome", main.ns_get_driver().getCapabilities().getBrowserName());
  }

  @Test
  public void openUrlPassesAndTimesThePage() {
    Object[] info = main.getPageInfoForEndPage(1);
    assertEquals(0, info[0]);
    // Index 1 is the page's load time, which must be positive for an opened page.
    assertTrue((double) info[1] > 0);
    assertNotNull(info[2]);
    assertTrue(main.ns_get_driver().getCurrentUrl().startsWith("http://127.0.0.1:"));
  }

  @Test
  public void openUrlThatFailsGivesStatus1() {
    main.ns_open_url(90, "Bad", "url=not a url");
    assertEquals(1, main.getPageInfoForEndPage(90)[0]);
    // A URL that cannot be opened gives status 1 and a load time of 0.0.
    assertEquals(0.0, main.getPageInfoForEndPage(90)[1]);
  }

  @Test
  public void sendKeysTypesTheParameterValue() throws Exception {
    main.ns_open_url(1, "Open", pageUrl());
    main.ns_send_keys(2, "Type", "id=user", "value={user}");
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    // getDomProperty("value") reads what was typed; the value attribute would still be absent.
    assertEquals("Ada", main.ns_find_element("id=user").getElement().getDomProperty("value"));
  }

  @Test
  public void clickFallsBackToTheNextLocatorAndWaitsForTheHeroElement() throws Exception {
    main.ns_open_url(1, "Open", pageUrl());
    main.ns_send_keys(3, "Type", "id=user", "value=Bob");
    // The missing id falls through to the xpath. heroElement_id makes the click wait for #msg,
    // which the button's onclick fills with "Hello Bob".
    main.ns_click(4, "Go", "id=no-such-button", "xpath=//button[@id='go']", "heroElement_id=msg");
    assertEquals(0, main.getPageInfoForEndPage(4)[0]);
    assertEquals("Hello Bob", main.ns_find_element("id=msg").getElement().getText());
  }

  @Test
  public void anInterceptedClickIsRetriedThroughJavaScript() throws Exception {
    main.ns_open_url(1, "Open", pageUrl());
    // The overlay intercepts a native click; only a JavaScript click fires the button's onclick
    // and sets its text to "clicked".
    main.ns_click(11, "Covered", "id=covered");
    assertEquals(0, main.getPageInfoForEndPage(11)[0]);
    assertEquals("clicked", main.ns_find_element("id=covered").getElement().getText());
  }

  @Test
  public void actionOnAMissingElementGivesStatus38() {
    main.ns_click(5, "Missing", "id=not-there");
    main.ns_send_keys(6, "Missing", "csspath=#not-there", "value=x");
    // Status 38 marks an action whose element was not found, and such a page keeps a load time of
    // 0.0.
    assertEquals(38, main.getPageInfoForEndPage(5)[0]);
    assertEquals(38, main.getPageInfoForEndPage(6)[0]);
    assertEquals(0.0, main.getPageInfoForEndPage(5)[1]);
  }

  @Test
  public void findElementGivesTheElementOrNone() {
    assertEquals("RDT test", main.ns_find_element("csspath=#title").getElement().getText());
    // A locator that matches nothing gives a result whose element is null, not an exception.
    assertNull(main.ns_find_element("xpath=//h2").getElement());
  }

  @Test
  public void waitForElementTellsWhetherItCame() {
    // Passes as soon as any one of the locators appears, here the second.
    assertTrue(main.ns_waitfor_element("name=nothing", "id=title"));
    assertFalse(main.ns_waitfor_element("id=nothing"));
  }

  @Test
  public void assertionPassesOrFailsAndMarksTheLatestPage() {
    main.ns_click(7, "Go", "id=go");
    assertTrue(main.ns_assert("elementPresent", "id=title").contains("passed"));
    assertTrue(main.ns_assert("textContains", "id=title", "value=RDT").contains("passed"));
    assertEquals(0, main.getPageInfoForEndPage(7)[0]);
    // A passing assertion keeps the latest page, 7, at status 0 and sets flag 3 to true.
    assertEquals(true, main.getPageInfoForEndPage(7)[3]);

    main.ns_click(8, "Go", "id=go");
    // The title "RDT test" is not "Ada", so the assertion fails; the message quotes the resolved
    // value. Page 8 gets status 1 and flag 4, set by stopSessionOnFail.
    String msg = main.ns_assert("textEquals", "id=title", "value={user}", "stopSessionOnFail=true");
    assertTrue(msg, msg.contains("failed") && msg.contains("'Ada'"));
    Object[] info = main.getPageInfoForEndPage(8);
    assertEquals(1, info[0]);
    assertEquals(true, info[4]);
  }

  @Test
  public void assertionOnAMissingElementOrUnknownNameFails() {
    main.ns_click(9, "Go", "id=go");
    assertTrue(main.ns_assert("elementPresent", "id=none").contains("element not found"));
    // An unknown assertion name fails with its own message, and like a missing element it sets the
    // latest page, 9, to status 1.
    assertTrue(main.ns_assert("isShiny", "id=title").contains("unknown assertion"));
    assertEquals(1, main.getPageInfoForEndPage(9)[0]);
  }

  @Test
  public void swipeOnABrowserDoesNothingAndSucceeds() {
    assertTrue(main.ns_swipe(10, 500, 10, 100));
  }

  @Test
  public void pageInfoOfAnUnknownPageIsNull() {
    assertNull(main.getPageInfoForEndPage(999));
  }

  @Test
  public void exitHandsThePageStatsToTheHost() throws Exception {
    long stats = testRunFile("rdt_page_stats.log").length();
    RDTMain other = startSession(RDTTestConfig.builder().mode(0).deviceType(1).build(), PARAMS);
    other.ns_open_url(2, "Open", pageUrl());
    // The hero xpath waits for the text "Hello ", which the onclick writes with the empty user
    // field.
    other.ns_click(1, "Go", "id=go", "heroElement_xpath=//p[text()='Hello ']");
    other.exit_rdt_session();
    String[] lines = readFrom("rdt_page_stats.log", stats).split("\n");
    // Page 1 (Go) comes first although page 2 (Open) ran earlier, so the stats are not written in
    // run order.
    assertEquals(2, lines.length);
    // The fields are id|name|status|start|end|loadTime|heroTime|partition|deviceInfo|url. The hero
    // time must be non-zero, the partition is 14 digits, and the device info is
    // Desktop:platform:device.
    assertTrue(lines[0], lines[0].matches("1\\|Go\\|0\\|\\d+\\|\\d+\\|[0-9.]+\\|[1-9]\\d*\\|\\d{14}\\|Desktop:linux:desktop\\|http.*"));
    assertTrue(lines[1], lines[1].startsWith("2|Open|0|"));
    assertTrue(Files.readString(testRunFile("rdt_debug_trace.log").toPath()).contains("Session completed"));
  }

  @Test
  public void remoteDebugDriverAttachesToARunningBrowser() throws Exception {
    // A free port for Chromium's DevTools endpoint, which ns_get_remote_debug_driver attaches to.
    int port = com.dorrerio.rdt.util.RDTUtils.getFreePort();
    File profile = Files.createTempDirectory("rdt-debug").toFile();
    Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--remote-debugging-port=" + port,
        "--user-data-dir=" + profile, "data:text/html,<title>debugged</title>").start();
    try {
      WebDriver driver = null;
      // Retries for up to 20 × 500 ms, about 10 s, while Chromium starts listening.
      for (int i = 0; i < 20 && driver == null; i++, Thread.sleep(500))
        driver = main.ns_get_remote_debug_driver("127.0.0.1:" + port);
      assertEquals("debugged", driver.getTitle());
      main.ns_quit_browser_driver(driver);
    } finally {
      chromium.destroy();
    }
  }

  @Test
  public void aMissingOrMalformedConfigFileStopsTheSession() throws Exception {
    // The config path is a static field, so it is saved here and restored in finally; the final
    // loadConfigFile check confirms later sessions still find a config.
    String confPath = RDTFileConfig.RDTConfPath;
    File dir = Files.createTempDirectory("rdt-conf").toFile();
    try {
      RDTFileConfig.RDTConfPath = dir.getPath();
      // A missing config file and a truncated JSON file both make loadConfigFile return null.
      assertNull(RDTFileConfig.loadConfigFile(true));
      Files.writeString(new File(dir, RDTFileConfig.RDTConfFName).toPath(), "{ \"config\": ");
      assertNull(RDTFileConfig.loadConfigFile(true));
      try {
        startSession(RDTTestConfig.builder().mode(0).deviceType(1).build(), PARAMS);
        fail("a session without config started");
      } catch (NullPointerException e) {
        assertEquals("Not able to initialize driver", e.getMessage());
      }
    } finally {
      RDTFileConfig.RDTConfPath = confPath;
      assertNotNull(RDTFileConfig.loadConfigFile(true));
    }
  }
}
