/*
 * Runs element actions on a Selenium or Appium driver and times each one as a page whose stats go
 * to the host through NSApi. doClick and doSendKeys call startPageInternal, parse key=value
 * selectors with parseOptsAndLocateElement, act on the found element, optionally wait for a hero
 * element, then call endPageInternal with status 0, 1 or 38. Page records live in pageTableMap
 * keyed by page id, with currentPageId naming the latest started page, and sendPageStats replays
 * them in id order. The static factory picks a cloud or local, native or web subclass from the
 * test config.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.NSHeroElement;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.service.RDTAction;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.PerformsTouchActions;
import io.appium.java_client.TouchAction;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.touch.offset.PointOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Base for the four driver modes; each subclass supplies sendRBUStatsToCJVM, and the locating,
 * timing and page bookkeeping here is shared by all of them.
 */
public abstract class RDTActionImpl implements RDTAction {

	protected RDTTestConfig testConfig = null;
	protected NSApi nsApi = null;
	protected RDTSession session = null;
	/**
	 * Refreshed from the session at the start of doClick and doSendKeys, so a driver passed to
	 * setDriver is replaced on the next such call.
	 */
	protected RemoteWebDriver driver = null;
	/**
	 * Page records keyed by page id; a repeated id replaces the earlier record, because addPage
	 * puts a new one each time.
	 */
	protected HashMap<Integer, RDTPageTable> pageTableMap = null;
	/**
	 * Copied into each page record when that page starts, so setURL must be called before
	 * startPageInternal to tag that page.
	 */
	public String URL = "";
	/**
	 * -1 means no page has started yet; getCurrentPage then returns null unless a record with id
	 * -1 was stored through setPageTableMap.
	 */
	protected int currentPageId = -1;

	protected RDTActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		this.testConfig = testConfig;
		this.nsApi = nsApi;
		this.session = session;
		this.pageTableMap = new HashMap<Integer, RDTPageTable>();
		// Captures the session's driver at construction; the action methods fetch it again before
		// each use.
		this.driver = session.get_nativeDriver();
	}

	public static RDTActionImpl getRDTActionImplObject(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		// Checks the modes in a fixed order, cloud native first; when none of the four flags is
		// set the factory returns null, so callers must check the result.
		if(testConfig.isNativeModeOnCloud())
			return new RDTCloudNativeActionImpl(testConfig, nsApi, session);
		else if(testConfig.isWebModeOnCloud())
			return new RDTCloudWebActionImpl(testConfig, nsApi, session);
		else if(testConfig.isNativeModeOnLocal())
			return new RDTLocalNativeActionImpl(testConfig, nsApi, session);
		else if(testConfig.isWebModeOnLocal())
			return new RDTLocalWebActionImpl(testConfig, nsApi, session);
		else
			return null;
	}

	public abstract void sendRBUStatsToCJVM();

	/**
	 * Records the page and its start. The think time after the previous page ends here.
	 */
	public int startPageInternal(int pageId, String pageName) {
		// One timestamp serves both as the previous page's think-time mark and as the new page's
		// start, so no gap falls between them.
		long now = System.currentTimeMillis();
		// The page started before is still current here, because currentPageId only moves to the
		// new id after addPage.
		if (getCurrentPage() != null)
			getCurrentPage().setPageThinkTimeInMillis(now);
		// addPage replaces any record under the same id, so restarting a page id drops that page's
		// earlier timings.
		addPage(pageId, pageName);
		currentPageId = pageId;
		RDTPageTable page = getCurrentPage();
		page.setPageStartTimeInMilis(now);
		page.setPagePartition(RDTUtils.getCurrentPartition());
		page.setPageURL(URL);
		// Builds a file name pattern from the host's nvm, user, session-instance, group and
		// session ids plus the page id; the four %d placeholders stay unfilled here.
		page.setPageImageClipFormat("clip_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_"
				+ nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + "_" + pageId + "_%d_%d_%d_%d.jpeg");
		RDTUtils.debugTraceLog.debugLog(nsApi, "Page started - " + pageName);
		return 0;
	}

	/**
	 * Records the page's end, status, times in seconds and, when ele has one, its hero element time.
	 */
	public int endPageInternal(NSElement ele, int pageId, String pageName, int status) {
		// Looks up the given id rather than currentPageId; an id that was never started returns -1
		// and records nothing.
		RDTPageTable page = getPageTable(pageId);
		if (page == null)
			return -1;
		long now = System.currentTimeMillis();
		page.setPageEndTimeInMilis(now);
		// The same setter is called again by the next startPageInternal with that page's start
		// time.
		page.setPageThinkTimeInMillis(now);
		page.setPageStatus(status);
		// Elapsed time in seconds as a double, for example a start at 10000 ms and an end at 12500
		// ms give 2.5.
		page.setTotalPageInterValTime((now - page.getPageStartTimeInMilis()) / 1000.0);
		// Load time is kept only for status 0; any failure status, such as 1 or 38, records 0.
		page.setPageLoadTime(status == 0 ? page.getTotalPageInterValTime() : 0);
		// Hero time is copied only when a hero element was configured; if locateHeroElement found
		// nothing, the getter returns whatever the hero element held before.
		if (ele != null && ele.getHeroElement() != null)
			page.setHeroElementTime(ele.getHeroElement().getTimeTakenToLocateHeroElement());
		RDTUtils.debugTraceLog.debugLog(nsApi, "Page ended - " + pageName + ", status - " + status + ", load time - " + page.getPageLoadTime());
		return 0;
	}

	/**
	 * The latest started page, which an assertion marks.
	 */
	public RDTPageTable getCurrentPage() {
		return pageTableMap.get(currentPageId);
	}

	/**
	 * Hands each recorded page, in page id order, to the host; web pages carry their URL.
	 */
	protected void sendPageStats(boolean withURL) {
		// Copies the keys into a TreeSet so pages are sent in ascending id order, since HashMap
		// iteration order is unspecified.
		for (Integer pageId : new TreeSet<Integer>(pageTableMap.keySet())) {
			RDTPageTable page = pageTableMap.get(pageId);
			// When withURL is false, null is sent in place of the page URL.
			nsApi.ns_rdt_page_stat(pageId, page.getPageName(), page.getPageStatus(), page.getPageStartTimeInMilis(), page.getPageEndTimeInMilis(),
					page.getPageLoadTime(), page.getHeroElementTime(), page.getPagePartition(), testConfig.getDeviceInfo(), withURL ? page.getPageURL() : null);
		}
		RDTUtils.debugTraceLog.debugLog(nsApi, "Page stats sent for " + pageTableMap.size() + " pages");
	}

	/**
	 * Creates a fresh record holding only the name; startPageInternal fills in the timings and
	 * other fields afterwards.
	 */
	protected void addPage(int pageId, String pageName) {
		RDTPageTable pageTableObj = new RDTPageTable(pageName);
		pageTableMap.put(pageId, pageTableObj);
	}

	public RDTPageTable getPageTable(int pageId) {
		return pageTableMap.get(pageId);
	}

	public HashMap<Integer, RDTPageTable> getPageTableMap() {
		return this.pageTableMap;
	}

	/**
	 * Locates an element and clicks on it.
	 * 
	 * @param pageId Page id
	 * @param pageName is pageName
	 * @param selectors locator options of the form key=value
	 */
	public void doClick(int pageId, String pageName, String... selectors) {
		// Re-reads the driver from the session so that findElement and waitForElement, which use
		// this field, act on the session's current driver.
		driver = session.get_nativeDriver();
		NSElement ele = null;
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
					"method called. with args = pageId = " +pageId+ ", pageName = "+pageName+ ", selectors = "+Arrays.toString(selectors));
		int status = 0;

		try {
			// The page timer starts before locating, so the time spent waiting for the element
			// counts toward the page total.
			this.startPageInternal(pageId, pageName);

			ele = new NSElement();
			ele.setActionType("click");
			// Both flags are true: each locator is polled up to the configured timeout and must
			// also be visible.
			ele = this.parseOptsAndLocateElement(ele, true, true, selectors);

			// A null element means no valid locator found a visible element, or parsing failed;
			// status 38 marks that case.
			if (ele.getElement() != null) {

				try {
					ele.getElement().click();
					RDTUtils.debugTraceLog.debugLog(nsApi, "Click action performed pageName - " +pageName);
				} catch (ElementClickInterceptedException e) {
					Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage());
					status = 1;  
					if (testConfig.isWeb()) {
						RDTUtils.executeJavascript(driver, "arguments[0].click();", false, ele.getElement());
						status = 0;
					}	

				}

				
				// The hero element is awaited after the action, so its recorded time runs from the
				// end of the action until the hero element is found and visible.
				if(ele.getHeroElement() != null) {
					WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
					ele.getHeroElement().setElement(nsHeroEle);
					if (RDTMain.debugLevel > 0)
						Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "", "heroElement Object="+ele.getHeroElement().toString());
				}

			} else {
				status = 38;
				Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "", 
						"Element is null for pageid = " + pageId + ", pageName = " + pageName + selectors);
			}
		} catch (Exception e) {
			// Any other exception, including one thrown by the JavaScript retry inside the catch
			// above, marks the page failed with status 1.
			status = 1;
			Log.stackTraceLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage(), e);
		}

		// Runs after both success and a caught failure; ele is still null if the failure came
		// before it was created, which endPageInternal accepts.
		this.endPageInternal(ele, pageId, pageName, status);

	}

	/**
	 * Same flow as doClick, but types the text from a value= selector and has no JavaScript
	 * fallback; with no such selector the text is whatever NSElement holds by default.
	 */
	public void doSendKeys(int pageId, String pageName, String... selectors) {
		driver = session.get_nativeDriver();
		int status = 0;
		NSElement ele = null;

		try {

			if (RDTMain.debugLevel > 0)
				Log.debugLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", "method called.");

			this.startPageInternal(pageId, pageName);

			ele = new NSElement();
			ele.setActionType("sendKeys");
			ele = this.parseOptsAndLocateElement(ele, true, true, selectors);

			if (ele.getElement() != null) {

				ele.getElement().sendKeys(ele.getInputValue());
				if(ele.getHeroElement() != null) {
					WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
					ele.getHeroElement().setElement(nsHeroEle);
					if (RDTMain.debugLevel > 0)
						Log.debugLog(RDTActionImpl.class.getName(), "sendKeys", "", "", "heroElement Object="+ele.getHeroElement().toString());
				}

			} else {
				status = 38;
				Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "", "Element is null for pageid = "
						+ pageId + ", pageName = " + pageName + ", selectors = " + selectors);
			}

		} catch (Exception e) {
			status = 1;
			Log.stackTraceLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", e.getMessage(), e);
		}

		this.endPageInternal(ele, pageId, pageName, status);
	}

	/**
	 * Polls findElement every pollTime seconds for up to timeout seconds and returns null on
	 * timeout or any other failure instead of throwing.
	 */
	public WebElement waitForElement(NSElement ele, String locatorExp, String locatorVal, int pollTime, int timeout, boolean checkVisibilityFlag) {
		Log.debugLog(RDTActionImpl.class.getName(), "waitForElement", "", "", "method called. polltime: " + pollTime + ", timeout: " + timeout + ", locatorExp :" + locatorExp + ", locatorVal :" + locatorVal + ", checkVisibilityFlag =" + checkVisibilityFlag);
		RDTUtils.debugTraceLog.debugLog(nsApi, "Awaiting loading of element with polltime - " +pollTime+ ", timeout - "+timeout+ ", locator type - " +locatorExp + ", value - "+locatorVal);
		try {
			// NoSuchElementException and NullPointerException thrown during a poll are ignored and
			// polling continues.
			FluentWait<RemoteWebDriver> fWait = new FluentWait<RemoteWebDriver>(driver)
					.pollingEvery(Duration.ofSeconds(pollTime)).withTimeout(Duration.ofSeconds(timeout))
					.ignoring(NoSuchElementException.class, NullPointerException.class);

			// until keeps polling while the lambda returns null, so an element that is found but
			// not yet visible is retried as well.
			return fWait.until(driver -> {
				WebElement foundElement = findElement(ele, locatorExp, locatorVal);
				if(foundElement != null) {
					if(checkVisibilityFlag)
						foundElement = ExpectedConditions.visibilityOf(foundElement).apply(driver);
					if(foundElement != null)
						RDTUtils.debugTraceLog.debugLog(nsApi, "found element by locator type - " + locatorExp + ", value - " +locatorVal);
					else if(checkVisibilityFlag)
						RDTUtils.debugTraceLog.debugLog(nsApi, "found element by locator type - " + locatorExp + ", value - " +locatorVal + ", but the expected condition of visibility does not match.");
				}	
				return foundElement;
			});

		} catch (Exception e) {
			Log.stackTraceLog(RDTActionImpl.class.getName(), "waitForElement", "", "", e.getMessage(), e);
			return null;
		}

	}

	/**
	 * This method is used for find WebElement
	 * 
	 * @param locatorExp locator type, e.g. id, name, csspath, xpath or class
	 * @param locatorVal locator value
	 */
	public WebElement findElement(NSElement ele, String locatorExp, String locatorVal) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTActionImpl.class.getName(), "findElement", "", "", "method called. locatorExp: "+locatorExp+" locatorVal: "+locatorVal);
		// Lower-cases the type so keys match regardless of case; an unknown type falls to the
		// default branch and returns null.
		locatorExp = locatorExp.toLowerCase();
		boolean heroEleFlag = false;
		// For a hero element the value argument is ignored and the locator stored on the element
		// is used, since locateHeroElement passes an empty value; for an ordinary element the
		// value is stored on it first.
		if(ele instanceof NSHeroElement) {
			heroEleFlag = true;
		}
		try {
			switch (locatorExp) {
			// Each xpath variant has its own field on the element, so storing xpath1 to xpath3
			// does not overwrite the plain xpath.
			case "xpath":
				if(!heroEleFlag) {
					ele.setXpath(locatorVal);
					return driver.findElement(By.xpath(locatorVal));
				}
				else
					return driver.findElement(By.xpath(ele.getXpath()));

			case "xpath1":	
				if(!heroEleFlag) {
					ele.setXpath1(locatorVal);
					return driver.findElement(By.xpath(locatorVal));	
				}
				else
					return driver.findElement(By.xpath(ele.getXpath1()));

			case "xpath2":	
				if(!heroEleFlag) {
					ele.setXpath2(locatorVal);
					return driver.findElement(By.xpath(locatorVal));	
				}
				else
					return driver.findElement(By.xpath(ele.getXpath2()));				

			case "xpath3":	
				if(!heroEleFlag) {
					ele.setXpath3(locatorVal);
					return driver.findElement(By.xpath(locatorVal));	
				}
				else
					return driver.findElement(By.xpath(ele.getXpath3()));				

			case "id":
				if(!heroEleFlag) {
					ele.setId(locatorVal);
					return driver.findElement(By.id(locatorVal));
				}
				else
					return driver.findElement(By.id(ele.getId()));

			case "name":
				if(!heroEleFlag) {
					ele.setName(locatorVal);				
					return driver.findElement(By.name(locatorVal));
				}
				else
					return driver.findElement(By.name(ele.getName()));

			case "class":
				if(!heroEleFlag) {
					ele.setClassName(locatorVal);
					return driver.findElement(By.className(locatorVal));
				}
				else
					return driver.findElement(By.className(ele.getClassName()));

			case "csspath":
				if(!heroEleFlag) {
					ele.setCsspath(locatorVal);
					return driver.findElement(By.cssSelector(locatorVal));
				}
				else
					return driver.findElement(By.cssSelector(ele.getCsspath()));

				//following are locators applicable only for NativeAndroid and NativeIOS using xcuitest

			case "accessibilityid":
				if(!heroEleFlag) {
					ele.setAccessibilityId(locatorVal);
					return driver.findElement(AppiumBy.accessibilityId(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.accessibilityId(ele.getAccessibilityId()));			

				//following are locators applicable only for NativeAndroid

			case "androiduiautomator":
				if(!heroEleFlag) {
					ele.setAndroidUIAutomator(locatorVal);
					return driver.findElement(AppiumBy.androidUIAutomator(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.androidUIAutomator(ele.getAndroidUIAutomator()));	

			case "androiddatamatcher":
				if(!heroEleFlag) {
					ele.setAndroidDataMatcher(locatorVal);
					return driver.findElement(AppiumBy.androidDataMatcher(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.androidDataMatcher(ele.getAndroidDataMatcher()));	

			case "androidviewtag":
				if(!heroEleFlag) {
					ele.setAndroidViewTag(locatorVal);
					return driver.findElement(AppiumBy.androidViewTag(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.androidViewTag(ele.getAndroidViewTag()));

			case "androidviewmatcher":
				if(!heroEleFlag) {
					ele.setAndroidViewMatcher(locatorVal);
					return driver.findElement(AppiumBy.androidViewMatcher(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.androidViewMatcher(ele.getAndroidViewMatcher()));	


				//following are locators applicable only for NativeIOS

			case "iosclasschain":	
				if(!heroEleFlag) {
					ele.setiOSClassChain(locatorVal);
					return driver.findElement(AppiumBy.iOSClassChain(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.iOSClassChain(ele.getiOSClassChain()));

			case "iosnspredicatestring":	
				if(!heroEleFlag) {
					ele.setiOSPredicateString(locatorVal);
					return driver.findElement(AppiumBy.iOSNsPredicateString(locatorVal));
				}
				else
					return driver.findElement(AppiumBy.iOSNsPredicateString(ele.getiOSPredicateString()));

			// Any other type returns null without a lookup, including an xpath-prefixed key beyond
			// xpath3, which isValidLocator still accepts.
			default:
				return null;
			}
		} catch (Exception e) {
			// The full stack trace is logged only for the "findElement" action type; other actions
			// log just the message.
			if(ele.getActionType().equals("findElement")){
				Log.stackTraceLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage(), e);}
			else
				Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage());
			// A lookup failure such as no match returns null, which waitForElement treats as not
			// found yet and polls again.
			return null;
		}
	}

	/**
	 * Inserts or replaces a single record; unlike addPage it stores the caller's object instead of
	 * a new one.
	 */
	protected void setPageTableMap(int pageId, RDTPageTable pageMap) {
		this.pageTableMap.put(pageId, pageMap);
	}

	public RemoteWebDriver getDriver() {
		return driver;
	}

	public void setDriver(RemoteWebDriver driver) {
		this.driver = driver;
	}

	/**
	 * Keys are compared ignoring case except for the xpath prefix, which is case-sensitive;
	 * parseOptsAndLocateElement lower-cases keys before calling this.
	 */
	protected boolean isValidLocator(String locatorKey) {
		if (locatorKey.equalsIgnoreCase("id") || locatorKey.equalsIgnoreCase("class")
				|| locatorKey.equalsIgnoreCase("name") || locatorKey.equalsIgnoreCase("csspath")
				|| locatorKey.startsWith("xpath")
				|| locatorKey.equalsIgnoreCase("accessibilityid") || locatorKey.equalsIgnoreCase("androiduiautomator")
				|| locatorKey.equalsIgnoreCase("androiddatamatcher") || locatorKey.equalsIgnoreCase("androidviewtag")
				|| locatorKey.equalsIgnoreCase("androidviewmatcher")
				|| locatorKey.equalsIgnoreCase("iosclasschain") || locatorKey.equalsIgnoreCase("iosnspredicatestring"))
			return true;

		return false;
	}
	
	/**
	 * Any key that starts with heroelement counts, and NSHeroElement.set receives the whole key to
	 * interpret.
	 */
	protected boolean isValidHeroEleLocator(String locatorKey) {
		if (locatorKey.startsWith("heroelement"))
			return true;
		return false;
	}

	/**
	 * Scans the selectors in order: the first valid locator that yields an element wins and later
	 * locators are skipped, but hero element and value keys are read from every selector.
	 */
	public NSElement parseOptsAndLocateElement(NSElement nsEle, boolean isWait, boolean checkVisibilityFlag, String... selectors) {
		WebElement element = null;
		String[] locator = null;
		try {
			for (String selector : selectors) {
				if (RDTMain.debugLevel > 0)
					Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null, "selector = "+selector);
				// Splits at the first = only, so values may contain =; for example
				// xpath=//a[@x='1'] gives the key xpath and the value //a[@x='1'].
				locator = selector.split("=", 2);
				locator[0] = locator[0].toLowerCase();

				// Checking element == null turns later locators into fallbacks, tried only while
				// no earlier one has found the element.
				if (element == null && isValidLocator(locator[0])) {

					// A value that names a parameter is resolved through ns_eval_string before
					// use; a value naming none passes unchanged.
					if(!RDTUtils.getParameterNameFromStr(locator[1]).equals("")) {
						locator[1] = nsApi.ns_eval_string(locator[1]);
					}
					// isWait chooses between polling with the configured poll time and timeout,
					// and a single immediate lookup.
					if (isWait)
						element = waitForElement(nsEle, locator[0], locator[1], testConfig.getPollTime(), testConfig.getWaitTimeOut(), checkVisibilityFlag);
					else
						element = findElement(nsEle, locator[0], locator[1]);
				}
				
				// Hero keys are only collected here with no lookup; locateHeroElement waits for
				// them after the action.
				if(isValidHeroEleLocator(locator[0])) {
					if(nsEle.getHeroElement() == null) {
						nsEle.setHeroElement(new NSHeroElement());
					}
					NSHeroElement nsHeroEle = nsEle.getHeroElement();
					if(!RDTUtils.getParameterNameFromStr(locator[1]).equals("")) {
						locator[1] = nsApi.ns_eval_string(locator[1]);
					}
					nsHeroEle.set(locator[0], locator[1]);
				}
				
				// Only sendKeys reads value keys, so any key starting with value, for example
				// value=abc, sets the text to type, and a later value key overwrites an earlier
				// one.
				if (nsEle.getActionType().equals("sendKeys")) {
					if (locator[0].startsWith("value")) {
						if(!RDTUtils.getParameterNameFromStr(locator[1]).equals("")) {
							locator[1] = nsApi.ns_eval_string(locator[1]);
						}
						nsEle.setInputValue(locator[1]);
					}
				}

			}
			if (RDTMain.debugLevel > 0)
				Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null, "is Found element null="+(element == null));
			// Only a found element is stored, so nsEle keeps any element it already held when
			// nothing matched.
			if (element != null)
				nsEle.setElement(element);
		} catch (Exception e) {
			// An exception stops the scan, and any element found before it is not stored, because
			// setElement comes after the loop.
			Log.stackTraceLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", "", "", e.getMessage(), e);
		}
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null, "NSElement toString()="+nsEle.toString());
		return nsEle;
	}
	
	/**
	 * Tries each stored hero locator in list order with the hero timeout and visibility required,
	 * stopping at the first one found.
	 */
	protected WebElement locateHeroElement(NSHeroElement heroEleObj) {
		WebElement element = null;
		ArrayList<String> locatorExpList = heroEleObj.getLocatorExpList();
		// The timer spans every locator tried, so a fallback's time includes earlier timeouts; for
		// example one 5 s timeout followed by a 1 s find records about 6000 ms.
		long startingTime = System.currentTimeMillis();
		try {
			for(String locatorExp : locatorExpList) {
				// Passes an empty value because findElement reads the hero element's own stored
				// locator for that type.
				element = waitForElement(heroEleObj, locatorExp, "", testConfig.getPollTime(), testConfig.getHeroEleWaitTimeout(), true);
				if(element != null)
					break;
			}
			//only set time taken to locate the hero element if hero element was found.
			if(element != null)
			heroEleObj.setTimeTakenToLocateHeroElement(System.currentTimeMillis() - startingTime);
		} catch (Exception e) {
			Log.stackTraceLog(RDTActionImpl.class.getName(), "locateHeroElement", "", "", e.getMessage(), e);
		}
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTActionImpl.class.getName(), "locateHeroElement", null, null, "is hero element null="+(element == null));
		return element;
	}

	/**
	 * this method is used to swipe on the screen of a native driver using
	 * startX, startY, endX and endY values those will be pass.
	 * 
	 * @param startx
	 *            is the position  on x-axis from where you want to swipe
	 * @param starty
	 *            is the position on y-axis from where you want to swipe
	 * @param endx
	 *            is the position on x-axis until where you want to swipe
	 * @param endy 
	 * 			  is the position on y-axis until where you want to swipe
	 */
	public boolean doSwipe(int startx, int starty, int endx, int endy) {
		// Uses a local driver taken from the session; for a driver that is neither Android nor iOS
		// nothing is done and true is still returned.
		RemoteWebDriver driver = session.get_nativeDriver();
		try {
			// Presses at the start point, drags to the end point, then releases; false is returned
			// only when the touch action throws.
			if (driver instanceof AndroidDriver) {
				((AndroidDriver) driver)
						.performTouchAction(new TouchAction((PerformsTouchActions) driver)
								.longPress(PointOption.point(startx, starty)).moveTo(PointOption.point(endx, endy))
								.release());
			} else if (driver instanceof IOSDriver) {
				((IOSDriver) driver)
						.performTouchAction(new TouchAction((PerformsTouchActions) driver)
								.longPress(PointOption.point(startx, starty)).moveTo(PointOption.point(endx, endy))
								.release());
			}
		} catch (Exception e) {
			Log.stackTraceLog(RDTActionImpl.class.getName(), "doSwipe", "", "", e.getMessage(), e);
			return false;
		}
		return true;
	}

	public String getURL() {
		return URL;
	}

	/**
	 * Takes effect only for pages started after this call, since startPageInternal copies the
	 * value.
	 */
	public void setURL(String url) {
		URL = url;
	}

}
