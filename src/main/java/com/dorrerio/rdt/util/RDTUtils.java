package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

public class RDTUtils {
  public static RDTDebugTrace debugTraceLog = null;

  /**
   * The newest partition folder (yyyyMMddHHmmss) of the test run RDTMain.testRunNum, or null when it
   * has none.
   */
  public static String getCurrentPartition() {
    String[] partitions = new File(RDTConstant.NS_WDIR + "/logs/TR" + RDTMain.testRunNum).list((dir, name) -> name.matches("\\d{14}"));
    if (partitions == null || partitions.length == 0)
      return null;
    Arrays.sort(partitions);
    return partitions[partitions.length - 1];
  }

  public static int getFreePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  public static Object executeJavascript(RemoteWebDriver driver, String script, boolean isAsync, Object... args) {
    if (isAsync)
      return driver.executeAsyncScript(script, args);
    return driver.executeScript(script, args);
  }

  /**
   * The name inside the first {...} of s, e.g. "user" for "{user}@mail", else "".
   */
  public static String getParameterNameFromStr(String s) {
    Matcher m = Pattern.compile("\\{([^{}]+)\\}").matcher(s);
    return m.find() ? m.group(1) : "";
  }

  /**
   * Starts the device cloud's local tunnel, NS_WDIR/RDT/BrowserStackLocal, through the proxy at
   * proxy_port under the local identifier that RDTCapability sends.
   */
  public static void connectToBS(RDTTestConfig testConfig) throws Exception {
    String proxyPort = testConfig.getParameters().get("proxy_port");
    ProcessBuilder pb = new ProcessBuilder(RDTConstant.NS_WDIR + "/RDT/BrowserStackLocal", "--key",
        testConfig.getRdtConf().getConfig().getCloud().getPasskey(), "--local-identifier", "NS_TEST_" + proxyPort,
        "--local-proxy-host", "127.0.0.1", "--local-proxy-port", proxyPort, "--force-local");
    pb.redirectErrorStream(true).redirectOutput(new File(RDTConstant.NS_WDIR + "/logs/TR" + RDTMain.testRunNum + "/BrowserStackLocal.log"));
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "connectToBS", null, null, "starting local tunnel NS_TEST_" + proxyPort);
    pb.start();
  }
}
