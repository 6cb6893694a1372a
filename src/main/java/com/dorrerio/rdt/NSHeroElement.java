package com.dorrerio.rdt;

import java.util.ArrayList;

/**
 * The element whose appearance ends a page. Its locators come from selectors such as
 * heroElement_xpath=//h1; each value goes into the NSElement field that findElement reads for that
 * locator name.
 */
public class NSHeroElement extends NSElement {
  private ArrayList<String> locatorExpList = new ArrayList<String>();
  private long timeTakenToLocateHeroElement;

  /**
   * @param key the lower-cased selector key, "heroelement" and a separator before the locator name
   */
  public void set(String key, String value) {
    String locatorExp = key.substring("heroelement".length()).replaceFirst("^[^a-z0-9]", "");
    switch (locatorExp) {
    case "xpath": setXpath(value); break;
    case "xpath1": setXpath1(value); break;
    case "xpath2": setXpath2(value); break;
    case "xpath3": setXpath3(value); break;
    case "id": setId(value); break;
    case "name": setName(value); break;
    case "class": setClassName(value); break;
    case "csspath": setCsspath(value); break;
    case "accessibilityid": setAccessibilityId(value); break;
    case "androiduiautomator": setAndroidUIAutomator(value); break;
    case "androiddatamatcher": setAndroidDataMatcher(value); break;
    case "androidviewtag": setAndroidViewTag(value); break;
    case "androidviewmatcher": setAndroidViewMatcher(value); break;
    case "iosclasschain": setiOSClassChain(value); break;
    case "iosnspredicatestring": setiOSPredicateString(value); break;
    default: return;
    }
    locatorExpList.add(locatorExp);
  }

  public ArrayList<String> getLocatorExpList() {
    return locatorExpList;
  }

  public long getTimeTakenToLocateHeroElement() {
    return timeTakenToLocateHeroElement;
  }

  public void setTimeTakenToLocateHeroElement(long timeTakenToLocateHeroElement) {
    this.timeTakenToLocateHeroElement = timeTakenToLocateHeroElement;
  }
}
