/*
 * Turns a test configuration into a live remote driver session. It takes the capabilities from
 * RDTCapability, lays the user-defined capabilities over them, builds the hub URL for cloud or
 * local, and picks the Appium or Selenium driver class from the platform and app type. Any failure
 * ends in a thrown exception rather than a null return.
 */
package com.dorrerio.rdt.driver;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.URL;
import java.util.HashMap;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTDriverManger {

	public static RemoteWebDriver getDriver(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
		DesiredCapabilities caps = RDTCapability.getCapabilties(testConfig, nsApi);
	  
		// add caps param to caps
		if(testConfig.getUserDefinedCapsList() != null) {
			HashMap<String, Object> map = testConfig.getUserDefinedCapsList();
			for (String key : map.keySet()) {
				Object value = map.get(key);
				if(RDTMain.debugLevel > 0)
					Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "UserdefinedCaps: Key=" + key + " value=" + value);

				// The casts only choose the String or Boolean overload of setCapability; any other
				// type goes through the Object overload.
				if (value instanceof String)
					caps.setCapability(key, (String)value);
				else if (value instanceof Boolean)
					caps.setCapability(key, (Boolean)value);
				// for other data type of value
				else
					caps.setCapability(key, value);
			}
		}

		RemoteWebDriver driver = null;

		String url = "";
		try {
			// log form of the hub URL, without the cloud credentials
			String logUrl;
			if(testConfig.isCloud()) {
				// Cloud credentials go into the URL's user-info part, and logUrl masks them so
				// that they never reach the debug log.
				url = "https://" + testConfig.getRdtConf().getConfig().getCloud().getUsername() + ":" + testConfig.getRdtConf().getConfig().getCloud().getPasskey() + testConfig.getRdtConf().getConfig().getCloud().getHubUrl();
				logUrl = "https://***:***" + testConfig.getRdtConf().getConfig().getCloud().getHubUrl();
			}else {
				url = testConfig.getRdtConf().getConfig().getLocal().getHubUrl();
				logUrl = url;
			} 

			if(RDTMain.debugLevel > 0)
				Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "URL=" + logUrl + ", platform=" + testConfig.getParameters().get("platform"));

			// Order matters: Android and iOS native apps get their platform drivers, any other
			// native platform gets a plain RemoteWebDriver, and web runs are checked only after
			// every native case.
			if(testConfig.isPlatformAndroid() && testConfig.isNative()) {
				driver = new AndroidDriver(new URL(url), caps);
			}else if(testConfig.isPlatformiOS() && testConfig.isNative()) {
				driver = new IOSDriver(new URL(url), caps);
			}else if (testConfig.isNative()) {
				driver = new RemoteWebDriver(new URL(url), caps);
			}else if(testConfig.isWeb()) {
				// Chrome options, which ignore certificate errors and add any configured
				// extensions, are attached only for Chrome; other browsers use the capabilities as
				// they are.
				if(testConfig.isChromeBrowser()) {
					ChromeOptions co = new ChromeOptions();
					co.addArguments("--ignore-certificate-errors");

					if(RDTMain.debugLevel > 0)
						Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null,"Extension File list=" + testConfig.getBrowserExtensionList());

					if(testConfig.getBrowserExtensionList() != null)
						co.addExtensions(testConfig.getBrowserExtensionList());

					caps.setCapability("goog:chromeOptions", co);
				}
				driver = new RemoteWebDriver(new URL(url), caps);
			}

			if(RDTMain.debugLevel > 0)
				Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "Driver capabilities=" + caps.toString());

		}catch(Exception e) {
			Log.stackTraceLog(RDTDriverManger.class.getName(), "getDriver", null, null, e.getMessage(), e);
			RDTUtils.debugTraceLog.debugLog(nsApi, "Session stopped due to error in driver initislization - " + e.getMessage());
		}

		// The driver is still null when construction failed or when the config is neither native
		// nor web, and both cases become a NullPointerException for the caller.
		if(driver == null) {
			if(RDTMain.debugLevel > 0)
				Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "Not able to initialize driver");

			RDTUtils.debugTraceLog.debugLog(nsApi, "Not able to initialize driver");
			throw new NullPointerException("Not able to initialize driver");
		}

		return driver;
	}

}
