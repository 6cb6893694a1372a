/*
 * Carries one element lookup: callers fill the locator fields and actionType, pass the object to
 * RDTActionImpl.parseOptsAndLocateElement and read the WebElement back from it; RDTAssertion takes
 * a null element to mean not found. NSHeroElement extends this class and fills the same locator
 * fields from heroElement_ selectors.
 */
package com.dorrerio.rdt;

import org.openqa.selenium.WebElement;

/**
 * An element a script action looks for: the locator values tried, one field per locator key of
 * RDTActionImpl.findElement, the element found, its hero element and the keys typed into it.
 */
public class NSElement {
  /**
   * Null while nothing was found; RDTAssertion fails on a null element before reading its text.
   */
  private WebElement element;
  /**
   * Holds locators of its own in the same fields, plus the list of locator names NSHeroElement.set
   * filled.
   */
  private NSHeroElement heroElement;
  /**
   * Names the action the lookup serves, for example "waitForElement", which RDTAssertion sets.
   */
  private String actionType;
  private String inputValue;
  private String xpath;
  /**
   * Like xpath, xpath1 to xpath3 are separate locators, each set from its own key, for example
   * heroElement_xpath2 sets xpath2.
   */
  private String xpath1;
  private String xpath2;
  private String xpath3;
  private String id;
  private String name;
  /**
   * Filled from the selector key "class", not "classname", as the mapping in NSHeroElement.set
   * shows.
   */
  private String className;
  private String csspath;
  /**
   * Filled from the lower-cased key "accessibilityid", as in the selector accessibilityid=search.
   */
  private String accessibilityId;
  private String androidUIAutomator;
  private String androidDataMatcher;
  private String androidViewTag;
  private String androidViewMatcher;
  private String iOSClassChain;
  /**
   * Filled from the hero key "iosnspredicatestring", whose spelling differs from the field's name.
   */
  private String iOSPredicateString;

  public WebElement getElement() {
    return element;
  }

  public void setElement(WebElement element) {
    this.element = element;
  }

  public NSHeroElement getHeroElement() {
    return heroElement;
  }

  public void setHeroElement(NSHeroElement heroElement) {
    this.heroElement = heroElement;
  }

  public String getActionType() {
    return actionType;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  public String getInputValue() {
    return inputValue;
  }

  public void setInputValue(String inputValue) {
    this.inputValue = inputValue;
  }

  public String getXpath() {
    return xpath;
  }

  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  public String getXpath1() {
    return xpath1;
  }

  public void setXpath1(String xpath1) {
    this.xpath1 = xpath1;
  }

  public String getXpath2() {
    return xpath2;
  }

  public void setXpath2(String xpath2) {
    this.xpath2 = xpath2;
  }

  public String getXpath3() {
    return xpath3;
  }

  public void setXpath3(String xpath3) {
    this.xpath3 = xpath3;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getCsspath() {
    return csspath;
  }

  public void setCsspath(String csspath) {
    this.csspath = csspath;
  }

  public String getAccessibilityId() {
    return accessibilityId;
  }

  public void setAccessibilityId(String accessibilityId) {
    this.accessibilityId = accessibilityId;
  }

  public String getAndroidUIAutomator() {
    return androidUIAutomator;
  }

  public void setAndroidUIAutomator(String androidUIAutomator) {
    this.androidUIAutomator = androidUIAutomator;
  }

  public String getAndroidDataMatcher() {
    return androidDataMatcher;
  }

  public void setAndroidDataMatcher(String androidDataMatcher) {
    this.androidDataMatcher = androidDataMatcher;
  }

  public String getAndroidViewTag() {
    return androidViewTag;
  }

  public void setAndroidViewTag(String androidViewTag) {
    this.androidViewTag = androidViewTag;
  }

  public String getAndroidViewMatcher() {
    return androidViewMatcher;
  }

  public void setAndroidViewMatcher(String androidViewMatcher) {
    this.androidViewMatcher = androidViewMatcher;
  }

  public String getiOSClassChain() {
    return iOSClassChain;
  }

  public void setiOSClassChain(String iOSClassChain) {
    this.iOSClassChain = iOSClassChain;
  }

  public String getiOSPredicateString() {
    return iOSPredicateString;
  }

  public void setiOSPredicateString(String iOSPredicateString) {
    this.iOSPredicateString = iOSPredicateString;
  }

  @Override
  public String toString() {
    // Shows only whether an element was found, not the WebElement itself. The class name comes
    // from getClass, so a hero element prints as "NSHeroElement [...]" inside its owner's text.
    return getClass().getSimpleName() + " [found=" + (element != null) + ", actionType=" + actionType + ", inputValue=" + inputValue
        + ", xpath=" + xpath + ", xpath1=" + xpath1 + ", xpath2=" + xpath2 + ", xpath3=" + xpath3 + ", id=" + id + ", name=" + name
        + ", className=" + className + ", csspath=" + csspath + ", accessibilityId=" + accessibilityId
        + ", androidUIAutomator=" + androidUIAutomator + ", androidDataMatcher=" + androidDataMatcher + ", androidViewTag=" + androidViewTag
        + ", androidViewMatcher=" + androidViewMatcher + ", iOSClassChain=" + iOSClassChain + ", iOSPredicateString=" + iOSPredicateString
        + ", heroElement=" + heroElement + "]";
  }
}
