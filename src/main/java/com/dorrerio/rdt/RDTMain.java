package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.driver.RDTDriverManger;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.service.RDTAction;
import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.dorrerio.rdt.util.RDTDebugTrace;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.android.Activity;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.util.Arrays;
import java.util.Properties;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Config;
import pac1.Bean.Log;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

/* RDT integration points are the methods that a user script calls directly.
 * init_rdt_session -> parse test config and env details from the NS API, create the driver for the device
 * exit_rdt_session -> signal the driver to end the session and download video, other files
 * ns_find_element -> find an element on the device using the given locators
 * ns_waitfor_element -> wait for an element to appear, identified by the given locators
 * ns_click -> click on an element on the device
 * ns_send_keys -> send keys for an element
 * ns_assert -> verify conditions
 */

//This is the only starting object that call other methods to perform accordingly.

public class RDTMain implements RDTConstant{
  public static int debugLevel = NSApi.javaNvmDebugLevel;
  public static int traceLevel = 1;
  RDTTestConfig testConfig;

  public static int testRunNum = -1;
  private RDTSession session;
  private RDTAction actionApiService = null;
  RDTCloudApi rdtCloudApiInstance;

  private long pageStartTime  = 0;
  private String pageStartPartion = null;
  
  private RDTAssertion assertion;
  private RDTScreenshotThread screenshotTh;
  private NSApi nsApi = null;
  
  public RDTSession init_rdt_session(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
    // The trace log is a static shared by every session in the process. Only the first session
    // creates it, named after that session's test id, and later sessions keep writing to it.
    if(RDTUtils.debugTraceLog == null)
      RDTUtils.debugTraceLog = new RDTDebugTrace(""+nsApi.ns_get_testid());

    this.testConfig = testConfig;
    this.nsApi = nsApi;
    // Parameters are evaluated before initEnv and getDriver, because both read the test config.
    this.testConfig.doAdvance_EvalParameter(nsApi);
    // The proxy and any cloud connection are set up before the driver is created.
    initEnv(testConfig, nsApi);
    pageStartTime = System.currentTimeMillis();
    RemoteWebDriver driver = RDTDriverManger.getDriver(testConfig, nsApi);

    RDTUtils.debugTraceLog.debugLog(nsApi, "Initialize RDT session on device: " + testConfig.getParameters().get("device") + ", platform: " + testConfig.getParameters().get("platform")
        + ", os_version: " + testConfig.getParameters().get("platform_version"));
    // Services are built around the new driver, so this must follow getDriver. It also assigns the
    // session returned below.
    initServices(testConfig, nsApi, driver);
   
    return session;
  }

  /*
   * initServices :
   * @param : testConfig
   * @param : driver
   */
  private void initServices(RDTTestConfig testConfig, NSApi nsApi, RemoteWebDriver driver) {
    session = new RDTSession(driver);
    actionApiService = RDTActionImpl.getRDTActionImplObject(testConfig,nsApi,session);
    // This condition must match the one in exit_rdt_session, which uses rdtCloudApiInstance only
    // when it holds. In every other case the field stays null.
    if(testConfig.isNativeModeOnCloud() || (testConfig.isWebModeOnCloud() && testConfig.isProxyEnabled()))
      rdtCloudApiInstance = new RDTCloudApi(testConfig, nsApi, session);
    // Assertions and the rest of this class cast actionApiService to RDTActionImpl, so the factory
    // must return that type.
    assertion = new RDTAssertion(((RDTActionImpl) actionApiService), nsApi);
    screenshotTh = new RDTScreenshotThread(nsApi, driver, testConfig.getCaptureSnapDelay());
  }

  /*
   * exit_rdt_session : quits the driver and collects the session data
   */
  public RDTSession exit_rdt_session() throws Exception {
    RemoteWebDriver driver = session.get_nativeDriver();
    // The session id is read before quit. RemoteWebDriver clears its session id on quit, and the
    // id is still needed for the video download.
    String sessionId = driver.getSessionId().toString();
    // Screenshot capture is switched off before the driver is quit.
    screenshotTh.setRunning(false);
    session.get_nativeDriver().quit();
    RDTUtils.debugTraceLog.debugLog(nsApi, "Session completed");
    // Same condition as in initServices, the only case where rdtCloudApiInstance exists.
    if (testConfig.isNativeModeOnCloud() || (testConfig.isWebModeOnCloud() && testConfig.isProxyEnabled())) {
      // The partition is taken when the session ends, not when it starts.
      pageStartPartion = RDTUtils.getCurrentPartition();
      rdtCloudApiInstance.downloadVideoForSession(sessionId, testConfig, pageStartTime, pageStartPartion);
      // Page videos are cut from the session clip using the page table collected by the action
      // service.
      rdtCloudApiInstance.splitClipIntoPageVideo(((RDTActionImpl) actionApiService).getPageTableMap(), pageStartTime, sessionId);
    }
    ((RDTActionImpl)actionApiService).sendRBUStatsToCJVM();
    //For deleting extra files
    screenshotTh.removeScreenShots();
    return session;
  }

  /*
   * ns_get_remote_debug_driver : 
   * creates a browser driver for the RDT device attached to the given debugger address
   */
   public WebDriver ns_get_remote_debug_driver(String hostWithPort) {
    if(debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_get_remote_debug_driver", null, null, "RDT ns_get_remote_debug_driver: "+hostWithPort);
    // Chromedriver is expected under $NS_WDIR/RDT, so NS_WDIR must be set in the environment.
    System.setProperty("webdriver.chrome.driver", System.getenv("NS_WDIR")+"/RDT/chromedriver");
    ChromeOptions options = new ChromeOptions();
     // With debuggerAddress, ChromeDriver attaches to a browser already listening at host:port
     // instead of launching one.
     options.setExperimentalOption("debuggerAddress", hostWithPort);
     try {
       // Each call starts its own chromedriver service on a free local port, so several debug
       // drivers can run side by side.
       int port = RDTUtils.getFreePort();
       Log.debugLogAlways(RDTActionImpl.class.getName(), "ns_get_remote_debug_driver", null, null, "PortProber.findFreePort: "+port);
    
       ChromeDriverService service = new ChromeDriverService.Builder()
                   .usingPort(port).build();
       WebDriver driver = new ChromeDriver(service, options);
       return driver;
    } catch (Exception e) {
      Log.stackTraceLog(RDTMain.class.getName(), "ns_get_remote_debug_driver", "", "", "Error in get remote debug driver - "+e.getMessage(), e);
  }
    // Any failure is logged and gives null, so callers must check the result.
    return null;
  }
  
  /*
   * ns_quit_browser_driver : 
   * @param : Object webdriver
   * quits the given webdriver
   */
  public void ns_quit_browser_driver(Object webDriverObj) {
    // A null argument passes the cast and is ignored. An object that is not a WebDriver throws
    // ClassCastException before the null check.
    WebDriver webDriver = (WebDriver)webDriverObj;
    if(debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_quit_browser_driver", null, null, "RDT calling ns_quit_browser_driver: ");
  if (webDriver != null) {
      try {
        if(debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_quit_browser_driver", null, null, "RDT ns_quit_browser_driver: ");
        webDriver.quit();
      } catch (Exception e) {
        Log.stackTraceLog(RDTMain.class.getName(), "ns_quit_browser_driver", "", "", "Error in quiting driver - "+e.getMessage(), e);
      }
    }
  }
  /*
   * ns_launch_app : to start the app
   * @param : pageId -> unique id for identifying page to user and to capture status and transaction data
   * @param : pageName -> Use to identify page name
   */
  public int ns_launch_app(int pageId, String pageName) {
    // The return value is always 0. Pass or fail is reported only through endPageInternal.
    ns_launch_app(pageId, pageName, null, null);
    return 0;
  }

  /*
   * ns_launch_app : to start the app
   * @param : pageId -> unique id for identifying page to user and to capture status and transaction data
   * @param : pageName -> Use to identify page name
   * @param : appPackage -> container the app package which we be used in "activateApp" for IOS
   * @param : appActivity -> container the app activity using for android platform for android native mode (For other it will be ignore)
   */
  public int ns_launch_app(int pageId, String pageName, String appPackage, String appActivity) {
    // 0 means passed and 1 means failed. This status goes to endPageInternal, never to the caller.
    int status = 0; // Passed
    try {
      actionApiService.startPageInternal(pageId, pageName);
      screenshotTh.start();
    
      // Native Android, local or on cloud, takes this branch. Every other combination is treated as iOS:
      // a driver that is not an IOSDriver throws, is caught by the outer catch, and marks the page
      // failed.
      if(testConfig.isNative() && testConfig.isPlatformAndroid()) {
      try {
        // With no package the configured app is launched; otherwise the given package and activity
        // are started.
        if (appPackage == null){
          ((AndroidDriver)session.get_nativeDriver()).launchApp();
        }else{
          Activity activity = new Activity(appPackage, appActivity);
          try{  
          ((AndroidDriver)session.get_nativeDriver()).startActivity(activity);
        }catch (Exception e) { 
          // A failed startActivity marks the page failed, but the idle wait still runs.
          status = 1; // Failure
          Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
        }
        }
        // Waits the configured page idle time so the app can settle before the page is closed.
        Thread.sleep(testConfig.getPageLoadIdleTime());   
      } catch (InterruptedException e) {
        status = 1; // Failure
        Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", "Error in sleep for Android - "+e.getMessage(), e);
      }
    }else {
      try {
          if (debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_launch_app", null, null, "method called with args for IOS: pageId = "+pageId+", pagename = "+pageName+", appPackage = "+appPackage+", appActivity = "+appActivity);
          ((IOSDriver)session.get_nativeDriver()).activateApp(appPackage);        
        Thread.sleep(testConfig.getPageLoadIdleTime());   
      } catch (InterruptedException e) {
        status = 1; // Failure
        Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", "Error in sleep for IOS - "+e.getMessage(), e);
      }
    }
      
    } catch (Exception e) {
      status = 1; // Failure
      Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
    }
    
    // Runs on every path, including failures, so each started page is always ended.
    actionApiService.endPageInternal(null,pageId, pageName, status);
    return 0;
  }
  /*
   * ns_open_url : to open the url
   * @param : pageId -> unique id for identifying page to user and to capture status and transaction data
   * @param : pageName -> Use to identify page name
   * @param : ... -> container the url for making get request. It will parse and but taken url provided by "url=?"
   */
  public int ns_open_url(int pageId, String pageName, String ...options) {
    int status = 0; // Passed
    try {
      // With no "url=" option the URL stays empty. Later "url=" options overwrite earlier ones.
      String url = "";
      for (String option : options) {
        if (option.toLowerCase().startsWith("url=")) {
          url= option.split("=", 2)[1];          
        }
      }
      if (debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_open_url", null, null, "url:"+url);
      ((RDTActionImpl)actionApiService).setURL(url);
      actionApiService.startPageInternal(pageId, pageName);
      ((RDTActionImpl)actionApiService).setDriver(session.get_nativeDriver());
      // The browser window is maximized before every navigation.
      session.get_nativeDriver().manage().window().maximize();
      session.get_nativeDriver().get(url);
    } catch (Exception e) {
      status = 1; // Failure
      Log.stackTraceLog(RDTMain.class.getName(), "ns_open_url", "", "", e.getMessage(), e);
    }
    actionApiService.endPageInternal(null, pageId, pageName, status);
    return 0;
  }
  
  /*
   * ns_click :
   * @param : pageId -> unique id for identifying page to user and to capture status and transaction data
   * @param : pageName -> Use to identify page name
   * @param : ... -> container options to find out the element from the device
   */
  public int ns_click(int pageId, String pageName, String ...options) {
    actionApiService.doClick(pageId, pageName, options);
    return 0;
  }
  
  /*
   * ns_send_keys :
   * @param : pageId -> unique id for identifying page to user and to capture status and transaction data
   * @param : pageName -> Use to identify page name
   * @param : ... -> container options to find out the element from the device and keys for send keys
   */
  public int ns_send_keys(int pageId, String pageName, String ...options) {
    actionApiService.doSendKeys(pageId, pageName, options);
    return 0;
  }
  
  
  /*
   * ns_waitfor_element : return true if the element was found, false otherwise
   * @param : ... -> container options to find out the element from the device
   */
  public boolean ns_waitfor_element(String ...locators) {
    if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_waitfor_element", null, null, "locators:"+ Arrays.toString(locators));
    NSElement ele = new NSElement();
    ele.setActionType("waitForElement");
    // Differs from ns_find_element only in the first flag passed to parseOptsAndLocateElement.
    ele = ((RDTActionImpl)actionApiService).parseOptsAndLocateElement(ele,true, true, locators);
    if(ele.getElement()!=null)
      return true;
    else
      return false;
  }

  /*
   * ns_find_element : return NSElement. if element is not present. it will return with element.getElement() == null
   * @param : ... -> container options to find out the element from the device
   */
  public NSElement ns_find_element(String ...locators) {
    if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_find_element", null, null, "locators:"+Arrays.toString(locators));
    NSElement ele = new NSElement();
    ele.setActionType("findElement");
    ele = ((RDTActionImpl)actionApiService).parseOptsAndLocateElement(ele,false, true, locators);
    return ele;
  }
  
  /*
   * initEnv : 
   * @param : testConfig
   * This is init the env for RDT to run.
   */
  private void initEnv(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
    // testRunNum is static and is set only once, by the first session in the process.
    if (testRunNum == -1)
      testRunNum = nsApi.ns_get_testid();

    // Native cloud runs start the proxy unless it is disabled. Other modes start it only when the
    // user's device data gives a proxy port, and connect to the cloud only when the run is on
    // cloud.
    if (testConfig.isNativeModeOnCloud() && !testConfig.isProxyDisabled()) {
      RDTProxy.initializeProxy(testConfig);
      RDTUtils.connectToBS(testConfig);
    } else if ((testConfig.isWebModeOnCloud() || testConfig.isWebModeOnLocal() || testConfig.isNativeModeOnLocal()) && testConfig.isProxyPortProvidedInUserDeviceData()) {
      RDTProxy.initializeProxy(testConfig);
      if(testConfig.isCloud())
         RDTUtils.connectToBS(testConfig);
    }
    // The device name is reported in every mode, whether or not a proxy was started.
    nsApi.setRDTDeviceName(testConfig.getDeviceInfo());
  }
  
  public String ns_assert(String assertionName,String ...opts){
   // Only the assertion message is returned to the script.
   return assertion.assertCondition(assertionName, opts).getAssertMsg();
  }
 
  
  public boolean ns_swipe(int startX,int startY,int endX,int endY){
    return actionApiService.doSwipe(startX,startY,endX,endY);
  }
  
  public RemoteWebDriver ns_get_driver() {
    return session.get_nativeDriver();
  }
  
  /*
   * getPageInfoForEndPage : 
   * This is internal method to collect data for endPaage
   */
  public Object[] getPageInfoForEndPage(int pageId) {
   // Returns null when no page with this id was recorded. Otherwise it returns five values in a
   // fixed order: status, load time, partition, assertion applied, stop session on assertion fail.
   RDTPageTable pageData = ((RDTActionImpl)actionApiService).getPageTable(pageId);
   if(pageData !=null) {
     Object[] objArr = new Object[5];
     objArr[0] = pageData.getPageStatus();
     objArr[1] = pageData.getPageLoadTime();
     objArr[2] = pageData.getPagePartition();
     objArr[3] = pageData.isAssertionApplied();
     objArr[4] = pageData.isStopSessionOnAssertionFail();
     return objArr;
   }
    return null;
  }
  
  /*===========================DEBUG Setting===============================================*/
  private void initLocalSetupSettings(RDTTestConfig testConfig) {
    // These values overwrite any already in the config's parameter map.
    testConfig.getParameters().put("device", "Samsung Galaxy S21");
    testConfig.getParameters().put("env", "cloud");
    testConfig.getParameters().put("platform", "android");
    testConfig.getParameters().put("profiling_enabled", "off");
    testConfig.getParameters().put("proxy_port", "1234");
  }
  
  public static void main(String[] args) {
    // Local debugging entry point with verbose logging. Log settings are configured before any RDT
    // call writes a log.
    debugLevel = 4;
    Config.configProp = new Properties();
    Config.logFilePrefix = "CavScriptJavaEngine";
    Config.addConfigParam("logFilePath", "/logs/TR1234/ns_logs/");
    System.out.println("Hello Developer! starting RDT Test for debugging....");
    RDTMain main = new RDTMain();
    RDTTestConfig testConfig = RDTTestConfig.builder()
        .mode(1)
        .deviceType(0)
        .testApp("bs://YOUR_APP_ID")
        .build();
    try {
      main.initLocalSetupSettings(testConfig);
      NSApi nsApi = new NSApi();
      nsApi.messageFactory = new MessageFactory();
      // The raw NSApi is wrapped in RDTNSApiImpl before being passed to the session.
      main.init_rdt_session(testConfig, new RDTNSApiImpl(nsApi)); 
      main.ns_launch_app(0, "LaunchApp");
      main.ns_click(0, "Click_1", "XPATH=(//android.widget.ImageView[@resource-id=\"com.adesso.movee:id/navigation_bar_item_icon_view\"])[4]");
      main.ns_click(1, "Click_2", "CLASS=android.widget.Button");
      main.exit_rdt_session();
    } catch (Exception e) {
       e.printStackTrace();
    }
    System.out.println("Test Ended..........");
  }

}
