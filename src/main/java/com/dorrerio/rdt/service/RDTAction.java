/*
 * Declares the timed element actions a test runs against a driver: opening and closing a timed
 * page, clicking, typing, waiting for and finding an element by locator, and swiping between two
 * screen points.
 */
package com.dorrerio.rdt.service;

import com.dorrerio.rdt.NSElement;

import org.openqa.selenium.WebElement;

public interface RDTAction {

	int startPageInternal(int pageId, String pageName);

	int endPageInternal(NSElement ele, int pageId, String pageName, int status);

	void doClick(int pageId, String pageName, String... selectors);

	void doSendKeys(int pageid, String pageName, String... selectors);
	
	WebElement waitForElement(NSElement ele, String locatorExp, String locatorVal, int pollTime, int timeout, boolean checkVisibilityFlag);

	WebElement findElement(NSElement ele, String locatorExp, String locatorVal);

	boolean doSwipe(int startx, int starty, int endx, int endy);
	
	
	}
