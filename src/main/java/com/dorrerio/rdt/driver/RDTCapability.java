/*
 * Builds the DesiredCapabilities for a test session from an RDTTestConfig, starting from the caps
 * object the config already holds and adding entries to it in place. getCapabilties first adds the
 * cloud or local common entries, then the native-app or web-browser entries for that same target.
 * Cloud sessions that use a proxy also get tunnel identifiers and the Selenium proxy through
 * addBSLocalCapabilities. getProjectName supplies a shared host-based label for the project
 * capability. The resulting object is handed to the driver factory.
 */
package com.dorrerio.rdt.driver;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;

import io.appium.java_client.remote.MobileCapabilityType;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;

import pac1.Bean.CmdExec;
import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTCapability {

  /**
   * The common step runs before the native/web step, so a later step can overwrite a key set
   * earlier. If the config is neither cloud nor local, or neither native nor web, those additions
   * are skipped and the config's caps come back unchanged apart from what was already there.
   */
  public static DesiredCapabilities getCapabilties(RDTTestConfig testConfig, NSApi nsApi) {

    DesiredCapabilities caps = testConfig.getCaps();

    if (testConfig.isCloud()) {
      addCloudCapabilties(caps, testConfig);

      if(testConfig.isNative())
        addNativeCapsForCloud(caps, testConfig);
      else if (testConfig.isWeb())
        addWebCapsForCloud(caps, testConfig, nsApi);
    }  else if (testConfig.isLocal()) {
      addLocalCapabilites(caps, testConfig);

      if (testConfig.isNative())
        addNativeCapsForLocal(caps, testConfig);
      else if (testConfig.isWeb())
        addWebCapsForLocal(caps, testConfig, nsApi);
    }

    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "getCapabilties", null, null, "Caps=" + caps.toString());
 
    return caps;
  }


  private static void addCloudCapabilties(DesiredCapabilities caps, RDTTestConfig testConfig) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addCloudCapabilties", null, null, "method called.");

    // Cloud sends the raw platform parameter, while the local path below joins platform and
    // version into one value.
    caps.setCapability("acceptInsecureCerts",true);
    caps.setCapability(CapabilityType.PLATFORM_NAME, testConfig.getParameters().get("platform"));
  }


  private static void addLocalCapabilites(DesiredCapabilities caps, RDTTestConfig testConfig) {

    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addLocalCapabilites", null, null, "method called.");

    // For example, platform "Android" and platform_version "11" give "Android 11"; a missing
    // version becomes the text "null" through string concatenation.
    caps.setCapability(CapabilityType.PLATFORM_NAME, testConfig.getParameters().get("platform") + " " + testConfig.getParameters().get("platform_version"));

    if(testConfig.isProxyEnabled()) {// if proxy is enabled then set the Selenium proxy into caps
      try {
        Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
        caps.setCapability(CapabilityType.PROXY, selProxy);
      }catch(Exception e) {
        Log.stackTraceLog(RDTCapability.class.getName(), "addLocalCapabilites", null, null, e.getMessage(), e);
      }
    }
  }

  // enablePerformanceLogging is used to enable capture performanceLogs
  private static void addNativeCapsForCloud(DesiredCapabilities caps, RDTTestConfig testConfig) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addNativeCapsForCloud", null, null, "method called.");

    caps.setCapability("browserstack.debug", true);
    caps.setCapability("browserstack.networkLogs", true);
    caps.setCapability("enablePerformanceLogging", true);
    caps.setCapability("browserstack.appiumLogs", true);
    caps.setCapability("autoAcceptAlerts", true);
    // Labels the cloud build with the run number, so run 1234 gives "TR1234".
    caps.setCapability("build", "TR" + RDTMain.testRunNum);
    caps.setCapability("project", getProjectName());

    // The network parameter is used as a key into the configured network-type map, and the mapped
    // value, not the raw parameter, is sent as the profile.
    caps.setCapability("browserstack.networkProfile", testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
    caps.setCapability("os_version", testConfig.getParameters().get("platform_version"));

    caps.setCapability(MobileCapabilityType.APP, testConfig.getTestApp());

    // These entries apply only when the target is a mobile device.
    if (testConfig.isDeviceMob()) {
      caps.setCapability("browserstack.appProfiling", "true");
      caps.setCapability(MobileCapabilityType.DEVICE_NAME, testConfig.getParameters().get("device"));
      caps.setCapability("autoGrantPermissions", true);
      caps.setCapability("autoLaunch", false);
    } 

    // A null or empty other-apps list leaves the key out; otherwise it is sent as a String array.
    if((testConfig.getOtherApps() != null) && (testConfig.getOtherApps().size() > 0)) {
      String[] appArray = testConfig.getOtherApps().toArray(new String[testConfig.getOtherApps().size()]);
      caps.setCapability("otherApps", appArray);
    }

    if(testConfig.isProxyEnabled()) {
      // Passing null selects the top-level prefixed keys that native sessions use.
      addBSLocalCapabilities(caps, testConfig, null); 
    }
  }

  private static void addWebCapsForCloud(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addWebCapsForCloud", null, null, "method called.");

    // Web sessions collect the vendor options in one nested map, attached as "bstack:options" at
    // the end, instead of the prefixed top-level keys used for native apps.
    HashMap<String, Object> bstackOptions = new HashMap<String, Object>();
    bstackOptions.put("debug", true);
    bstackOptions.put("networkLogs", true);
    bstackOptions.put("appiumLogs", true);

    bstackOptions.put("buildName", "TR" + RDTMain.testRunNum);
    bstackOptions.put("projectName", getProjectName());
    bstackOptions.put("osVersion", testConfig.getParameters().get("platform_version"));

    bstackOptions.put("networkProfile", testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
    if (testConfig.isDeviceMob()) {
      bstackOptions.put("deviceName", testConfig.getParameters().get("device"));
    }

    caps.setBrowserName(testConfig.getParameters().get("browser"));

    // A null, empty or "NA" browser_version falls back to "latest"; any other value, such as
    // "120", is sent as is.
    if((testConfig.getParameters().get("browser_version") != null) && (!testConfig.getParameters().get("browser_version").equals("")) && (!testConfig.getParameters().get("browser_version").equals("NA")))
      caps.setVersion(testConfig.getParameters().get("browser_version"));
    else
      caps.setVersion("latest");

    LoggingPreferences logPrefs = new LoggingPreferences();
    // Performance logs at level ALL are requested so that network timing can be read back from the
    // browser.
    logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
    caps.setCapability("goog:loggingPrefs", logPrefs);

    if((testConfig.getOtherApps() != null) && (testConfig.getOtherApps().size() > 0)) {
      String[] appArray = testConfig.getOtherApps().toArray(new String[testConfig.getOtherApps().size()]);
      caps.setCapability("otherApps", appArray);
    }

    if(testConfig.isProxyEnabled()) {
      // This must run before the map is attached below, so the tunnel entries are already in it.
      addBSLocalCapabilities(caps, testConfig, bstackOptions); 
    }
    caps.setCapability("bstack:options", bstackOptions);
  }

  private static void addNativeCapsForLocal(DesiredCapabilities caps, RDTTestConfig testConfig) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addNativeCapsForLocal", null, null, "method called.");

    caps.setCapability(MobileCapabilityType.APP, testConfig.getTestApp());
  }

  private static void addWebCapsForLocal(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addWebCapsForLocal", null, null, "method called.");

    LoggingPreferences logPrefs = new LoggingPreferences();
    logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
    caps.setCapability("goog:loggingPrefs", logPrefs);

    caps.setBrowserName(testConfig.getParameters().get("browser"));
    // Unlike the cloud path, which uses RDTMain.testRunNum, the local build label comes from the
    // test id reported by nsApi.
    caps.setCapability("se:build", "TR" + nsApi.ns_get_testid());
    caps.setCapability("se:project", getProjectName());
  }

  private static void addBSLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig, HashMap<String, Object> bStackMap) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTCapability.class.getName(), "addBSLocalCapabilities", null, null, "method called.");

    try { 
      // A non-null map means a web session, so the tunnel fields go into the nested options; null
      // means native, so they become top-level keys. With proxy_port 8080 the identifier is
      // "NS_TEST_8080", giving each proxy port its own tunnel identifier.
      if (bStackMap != null) {// mean for web
        bStackMap.put("localIdentifier", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
        bStackMap.put("local", "true");
      } else {
        caps.setCapability("browserstack.localIdentifier", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
        caps.setCapability("browserstack.local", "true");
      }

      // The proxy is set in both branches; any exception, including one from getRdtProxy, is
      // logged and the capabilities added so far are kept.
      Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
      caps.setCapability(CapabilityType.PROXY, selProxy);
    }catch(Exception e) {
      Log.stackTraceLog(RDTCapability.class.getName(), "addCloudNativeCaps", null, null, "Exception in cast Proxy from testconfig", e);
    }
  }

  /**
   * Returns "<first host IP>:<fourth NS_WDIR segment>" for both cloud and local labels; the IP is
   * the first line collected from running hostname -I through CmdExec.
   */
  public static String getProjectName() {

    try {
      CmdExec cmdExecObj = new CmdExec();
      Vector<String> vec = new Vector<String>();
      cmdExecObj.getResultByCommand(vec, "hostname", "-I | awk '{print $1}'", 1, "ns_user", "ns_user");
      String projectName = vec.get(0);

      String controllerName = System.getenv("NS_WDIR");
      // For example, NS_WDIR "/a/b/c" splits into "", "a", "b" and "c", so index 3 gives "c".
      projectName = projectName + ":" + controllerName.split("/")[3];

      return projectName;
    } catch (Exception e) {
      return "Local";
    }

  }

}
