/*
 * Built from the proxy_port parameter when the proxy is enabled and stored on the test config,
 * whose Selenium proxy sends both HTTP and SSL through it.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;

import org.openqa.selenium.Proxy;

import pac1.Bean.Log;

/**
 * The host's proxy on this machine, at the session's proxy_port parameter.
 */
public class RDTProxy {
  private String host = "127.0.0.1";
  private int port;

  public static void initializeProxy(RDTTestConfig testConfig) {
    // Leaves no proxy on the config.
    if (testConfig.isProxyDisabled())
      return;
    RDTProxy rdtProxy = new RDTProxy();
    // A missing or non-numeric proxy_port throws here.
    rdtProxy.port = Integer.parseInt(testConfig.getParameters().get("proxy_port").trim());
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTProxy.class.getName(), "initializeProxy", null, null, "proxy = " + rdtProxy);
    testConfig.setRdtProxy(rdtProxy);
  }

  public Proxy getSeleniumProxy() {
    Proxy proxy = new Proxy();
    proxy.setHttpProxy(toString());
    proxy.setSslProxy(toString());
    return proxy;
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }
}
