package com.dorrerio.rdt;

import static org.junit.Assert.*;

import com.dorrerio.rdt.conf.RDTTestConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The native app jobs of a local session, through RDTMain against the device stand-in. */
public class NativeJobsTest extends RDTTestSupport {
  /**
   * Resolved against the working directory once, when the class loads.
   */
  static final String APP = new File("stubs/apps/YOUR_APP_ID.xml").getAbsolutePath();
  static RDTMain main;

  static RDTMain startApp(String platform) throws Exception {
    // The query parameter gives {query} in send-keys values something to resolve to, here Dune.
    return startSession(RDTTestConfig.builder().mode(1).deviceType(0).testApp(APP).build(),
        Map.of("env", "local", "platform", platform, "platform_version", "13", "device", "Pixel 7", "query", "Dune"));
  }

  @BeforeClass
  public static void init() throws Exception {
    main = startApp("android");
  }

  @AfterClass
  public static void exit() throws Exception {
    main.exit_rdt_session();
  }

  @Test
  public void initOpensAnAndroidSession() {
    assertEquals("io.appium.java_client.android.AndroidDriver", main.ns_get_driver().getClass().getName());
  }

  @Test
  public void launchAppStartsTheConfiguredAppOrAnActivity() {
    main.ns_launch_app(1, "Launch");
    // Launching by package and activity passes for the installed app (status 0) and fails with
    // status 1 for a package that is not installed.
    main.ns_launch_app(2, "Activity", "com.adesso.movee", ".MainActivity");
    main.ns_launch_app(3, "Activity", "com.not.installed", ".MainActivity");
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    assertEquals(1, main.getPageInfoForEndPage(3)[0]);
  }

  @Test
  public void sendKeysAndClickUseNativeLocators() {
    main.ns_send_keys(4, "Search", "accessibilityid=search", "value={query}");
    // The first locator finds nothing, so the click passes only by falling back to the xpath.
    main.ns_click(5, "Go", "id=no-such-id", "xpath=//android.widget.Button[@resource-id='com.adesso.movee:id/search_button']");
    main.ns_click(6, "Tab", "class=android.widget.ImageView");
    assertEquals("Dune", main.ns_find_element("id=search").getElement().getText());
    assertEquals(0, main.getPageInfoForEndPage(4)[0]);
    assertEquals(0, main.getPageInfoForEndPage(5)[0]);
    assertEquals(0, main.getPageInfoForEndPage(6)[0]);
  }

  @Test
  public void findAndWaitForNativeElements() {
    assertEquals("Movies", main.ns_find_element("accessibilityid=title").getElement().getText());
    assertTrue(main.ns_waitfor_element("class=android.widget.Button"));
    // The locator's value is a JSON view matcher with a name and args, here withText("Search").
    assertEquals("Search", main.ns_find_element("androidViewMatcher={\"name\":\"withText\",\"args\":[\"Search\"]}").getElement().getText());
    // Gives false instead of throwing once the short wait timeout from startSession runs out.
    assertFalse(main.ns_waitfor_element("androiduiautomator=new UiSelector()"));
  }

  @Test
  public void swipeOnTheDevice() {
    assertTrue(main.ns_swipe(500, 1800, 500, 400));
  }

  @Test
  public void iosLaunchActivatesTheAppNamed() throws Exception {
    RDTMain ios = startApp("ios");
    try {
      assertEquals("io.appium.java_client.ios.IOSDriver", ios.ns_get_driver().getClass().getName());
      // On iOS the app is activated by bundle id alone, so the activity is null; a bundle that is
      // not installed gives status 1.
      ios.ns_launch_app(1, "Activate", "com.adesso.movee", null);
      ios.ns_launch_app(2, "Activate", "com.not.installed", null);
      assertEquals(0, ios.getPageInfoForEndPage(1)[0]);
      assertEquals(1, ios.getPageInfoForEndPage(2)[0]);
    } finally {
      ios.exit_rdt_session();
    }
  }

  @Test
  public void exitKeepsTheScreenshotsWhereTheScreenChangedAndSendsTheStats() throws Exception {
    // The offset of the shared stats log before this session, so that only its three lines are
    // read.
    long stats = testRunFile("rdt_page_stats.log").length();
    RDTMain other = startApp("android");
    other.ns_launch_app(1, "Launch");
    other.ns_click(2, "Go", "class=android.widget.Button");
    Thread.sleep(300);
    other.ns_send_keys(3, "Search", "id=search", "value=Alien");
    Thread.sleep(300);
    other.exit_rdt_session();

    String[] lines = readFrom("rdt_page_stats.log", stats).split("\n");
    // One stats line for each of the three pages, written when the session exits.
    assertEquals(3, lines.length);
    assertTrue(lines[0], lines[0].matches("1\\|Launch\\|0\\|.*\\|Mobile:android:Pixel 7\\|null"));
    // The newest screen_shots_ folder by modification time belongs to this session.
    File[] shots = new File(RDTConstant.NS_WDIR + "/logs/TR1234/" + com.dorrerio.rdt.util.RDTUtils.getCurrentPartition() + "/rbu_logs")
        .listFiles((dir, name) -> name.startsWith("screen_shots_"));
    Arrays.sort(shots, Comparator.comparingLong(File::lastModified));
    File[] frames = shots[shots.length - 1].listFiles();
    // Numerical name order puts frame 10 after frame 9, which plain string order would not.
    Arrays.sort(frames, new RDTCloudApi.NumericalNameComparator());
    assertTrue(frames.length >= 3);
    // Every frame must differ from the one before it, so no two neighbouring screenshots are
    // identical.
    for (int i = 1; i < frames.length; i++)
      assertFalse(Arrays.equals(Files.readAllBytes(frames[i - 1].toPath()), Files.readAllBytes(frames[i].toPath())));
  }
}
