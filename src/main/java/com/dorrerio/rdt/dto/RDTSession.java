/*
 * Holds one session's driver, set at construction and read through get_nativeDriver.
 */
package com.dorrerio.rdt.dto;

import org.openqa.selenium.remote.RemoteWebDriver;

public class RDTSession {
  private RemoteWebDriver nativeDriver;

  public RDTSession(RemoteWebDriver nativeDriver) {
    this.nativeDriver = nativeDriver;
  }

  public RemoteWebDriver get_nativeDriver() {
    return nativeDriver;
  }
}
