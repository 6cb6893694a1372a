/*
 * Collects per-session settings for a test driver: device type and mode set by a builder, session
 * parameters evaluated through NSApi, capabilities, browser extensions, timing values and a proxy.
 * Callers build an instance with builder(), then call doAdvance_EvalParameter to fill parameters.
 * The environment, platform, browser and proxy checks all read that map, so they give meaningful
 * answers only after it is filled. File-based settings come lazily from the process-wide
 * RDTFileConfig cache.
 */
package com.dorrerio.rdt.conf;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.RDTProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.remote.DesiredCapabilities;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTTestConfig implements RDTParameters, RDTConstant {
  
  /**
   * Only 0 and 1 are tested, by isDeviceMob and isDeviceDesktop; any other value makes both return
   * false.
   */
  private int deviceType; //0 - Mobile - 1 Desktop
  /**
   * isWeb tests for 0 and isNative tests for 1, and each mode-and-environment check combines one
   * of these with isCloud or isLocal.
   */
  private int mode;    //0 - Browser - 1 Native
  private String testApp;
  private ArrayList<String> otherApps;
  /**
   * Keys are parameter names and values are the trimmed eval results. The map starts empty, so the
   * env checks return false and the platform or browser checks throw NullPointerException until it
   * is filled.
   */
  private HashMap<String, String> parameters = new HashMap<String, String>();
  private RDTProxy rdtProxy = null;
  private int pageLoadIdleTime = 3000;
  private int pollTime = 1;
  private int waitTimeOut = 5;
  private int heroEleWaitTimeout = 5;
  private String appPackage = "";
  private String appActivity = "";
  private RDTConf rdtConf;
  private DesiredCapabilities caps = new DesiredCapabilities();
  private HashMap<String,Object> userDefinedCapsList = null;
  private ArrayList<File> browserExtensionList = null;
  private int captureSnapDelay = 100;
  private long driverInitializedTime = 0;
  
  private RDTTestConfig() {
  }
  
  /**
   * Each call writes straight into the one RDTTestConfig created in the constructor, and build
   * returns that same instance, so a builder kept after build still changes the built object.
   */
  public static class RDTTestConfigBuilder {
    private RDTTestConfig config;
    
    public RDTTestConfigBuilder() {
      config = new RDTTestConfig();
    }
    
    public RDTTestConfigBuilder deviceType(int deviceType) {
      config.setDeviceType(deviceType);
      return this;
    }
    
    public RDTTestConfigBuilder mode(int mode) {
      config.setMode(mode);
      return this;
    }
    
    public RDTTestConfigBuilder testApp(String app) {
      config.testApp = app;
      return this;
    }
    
    /**
     * Lists are created on the first add, so otherApps, userDefinedCapsList and
     * browserExtensionList stay null if nothing is ever added.
     */
    public RDTTestConfigBuilder addOtherApp(String app) {
      if(config.otherApps == null)
        config.otherApps = new ArrayList<>();
      config.otherApps.add(app);
      return this;
    }
    
    public RDTTestConfig build() {
      return config;
    }
    
    public RDTTestConfigBuilder addCapability(String name, Object value) {
       if(config.userDefinedCapsList == null)
          config.userDefinedCapsList = new HashMap<String,Object>(); 
       config.userDefinedCapsList.put(name, value);
       return this;
    }
    /**
     * Only wraps the path in a File; no existence check is made here.
     */
    public RDTTestConfigBuilder addBrowserExtension(String filePath) {
      if(config.browserExtensionList == null)
        config.browserExtensionList = new ArrayList<File>();
      config.browserExtensionList.add(new File(filePath));
      return this;
    }
  }

  public int getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(int deviceType) {
    this.deviceType = deviceType;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }
  
  public static RDTTestConfigBuilder builder () {
    return new RDTTestConfigBuilder();
  }

  public String getTestApp() {
    return testApp;
  }

  public void setTestApp(String testApp) {
    this.testApp = testApp;
  }

  public ArrayList<String> getOtherApps() {
    return otherApps;
  }

  public void setOtherApps(ArrayList<String> otherApps) {
    this.otherApps = otherApps;
  }

  public HashMap<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(HashMap<String, String> parameters) {
    this.parameters = parameters;
  }

  public RDTProxy getRdtProxy() {
    if(isProxyDisabled() && rdtProxy == null) {
      if(RDTMain.debugLevel > 0)
        Log.debugLog(RDTTestConfig.class.toString(), "getRdtProxy", null, null, "proxy instance returned.");
      
      rdtProxy = new RDTProxy();
    }
    return rdtProxy;
  }
  
  public void setRdtProxy(RDTProxy rdtProxy) {
    this.rdtProxy = rdtProxy;
  }

  public int getPageLoadIdleTime() {
    return pageLoadIdleTime;
  }

  public void setPageLoadIdleTime(int pageLoadIdleTime) {
    this.pageLoadIdleTime = pageLoadIdleTime;
  }
  
  /**
   * First advances the device parameter through NSApi, then evaluates each name in TEST_PARAMETERS
   * as "{name}". A null result leaves any earlier value for that name in place, while a non-null
   * result is trimmed and overwrites it.
   */
  public void doAdvance_EvalParameter(NSApi nsApi) {
    nsApi.ns_advance_param("device");
    
    for(String parameter : TEST_PARAMETERS) {
      String evalOut = nsApi.ns_eval_string("{"+parameter+"}");
      if (evalOut != null) {
        parameters.put(parameter, evalOut.trim());
      }
    }
    
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTTestConfig.class.toString(), "doAdvance_EvalParameter",null, null, "Test Parameters for session after eval =  " + parameters);
  }
  
  /**
   * Exact, case-sensitive match on the env parameter, so "Cloud" counts as neither cloud nor
   * local.
   */
  public boolean isCloud() {
    return "cloud".equals(getParameters().get("env"));
  }
  
  public boolean isNative() {
    return getMode() == 1;
  }
  
  public boolean isNativeModeOnCloud() {
    return getMode() == 1 && isCloud();
  }
  
  public boolean isWebModeOnCloud() {
    return getMode() == 0 && isCloud();
  }
  
  public boolean isNativeModeOnLocal() {
    return getMode() == 1 && isLocal();
  }
  public boolean isWebModeOnLocal() {
    return getMode() == 0 && isLocal();
  }
  
  /**
   * Case-insensitive, so "Android" and "ANDROID" both match. The platform key must be present,
   * because a missing key gives null and the call throws NullPointerException.
   */
  public boolean isPlatformAndroid(){
    return parameters.get("platform").equalsIgnoreCase("android");
  }
  
  public boolean isPlatformiOS(){
    return parameters.get("platform").equalsIgnoreCase("iOS");
  }
  
  public boolean isChromeBrowser(){
    return parameters.get("browser").equalsIgnoreCase("chrome");
  }
  
  public boolean isSafariBrowser(){
    return parameters.get("browser").equalsIgnoreCase("safari");
  }
  
  public int getPollTime() {
    return pollTime;
  }

  public void setPollTime(int pollTime) {
    this.pollTime = pollTime;
  }

  public int getWaitTimeOut() {
    return waitTimeOut;
  }

  public void setWaitTimeOut(int waitTimeOut) {
    this.waitTimeOut = waitTimeOut;
  }

  public String getAppPackage() {
    return appPackage;
  }

  public void setAppPackage(String appPackage) {
    this.appPackage = appPackage;
  }

  public String getAppActivity() {
    return appActivity;
  }

  public void setAppActivity(String appActivity) {
    this.appActivity = appActivity;
  }
  
  /**
   * Loads on first use from the shared RDTFileConfig cache; if loading failed, the field stays
   * null and the next call retries.
   */
  public RDTConf getRdtConf() {
    if(rdtConf == null)
      rdtConf = RDTFileConfig.loadConfigFile();
      
    return rdtConf;
  }

  public int getHeroEleWaitTimeout() {
    return heroEleWaitTimeout;
  }

  public void setHeroEleWaitTimeout(int heroEleWaitTimeout) {
    this.heroEleWaitTimeout = heroEleWaitTimeout;
  }
  
  public DesiredCapabilities getCaps() {
    return caps;
  }
  
  public ArrayList<File> getBrowserExtensionList() {
    return browserExtensionList;
  }

  public void setBrowserExtensionList(ArrayList<File> browserExtensionList) {
    this.browserExtensionList = browserExtensionList;
  }

  public HashMap<String, Object> getUserDefinedCapsList() {
    return userDefinedCapsList;
  }

  public void setUserDefinedCapsList(HashMap<String, Object> userDefinedCapsList) {
    this.userDefinedCapsList = userDefinedCapsList;
  }

  /**
   * Example: deviceType 0, platform android and device d1 give "Mobile:android:d1"; any deviceType
   * other than 0 prints Desktop.
   */
  public String getDeviceInfo(){
    return String.format("%s:%s:%s", isDeviceMob() ? "Mobile" : "Desktop", parameters.get("platform"), parameters.get("device"));
  }
  
  public boolean isWeb() {
    return getMode() == 0;
  }
  
  public boolean isLocal() {
    return "local".equals(getParameters().get("env"));
  }
  
  /**
   * True only once a proxy object exists, whether set through setRdtProxy or created inside
   * getRdtProxy; it does not look at proxy_port.
   */
  public boolean isProxyEnabled() {
    return rdtProxy != null;
  }
  
  /**
   * Disabled when proxy_port is missing or equals disabled in any case, so "NA" or an empty string
   * count as not disabled.
   */
  public boolean isProxyDisabled() {
    return getParameters().get("proxy_port") == null || getParameters().get("proxy_port").equalsIgnoreCase("disabled");
  }
  
  /**
   * Case-sensitive and independent of isProxyDisabled: a value of disabled counts as provided here
   * while isProxyDisabled also returns true.
   */
  public boolean isProxyPortProvidedInUserDeviceData() {
    return getParameters().get("proxy_port") != null && !getParameters().get("proxy_port").equals("") && !getParameters().get("proxy_port").equals("NA") ;
  }
  
  /**
   * Only the exact lowercase value on enables profiling; a missing value or "ON" gives false.
   */
  public boolean isJsProfEnabled() {
    return getParameters().get("profiling_enabled") != null && getParameters().get("profiling_enabled").equals("on");
  }
  
  public boolean isDeviceMob() {
    return this.deviceType == 0;
  }
  
  public boolean isDeviceDesktop() {
    return this.deviceType == 1;
  }
  
  public int getCaptureSnapDelay() {
    return captureSnapDelay;
  }

  public void setCaptureSnapDelay(int captureSnapDelay) {
    this.captureSnapDelay = captureSnapDelay;
  }
  
  public long getDriverInitializedTime() {
    return driverInitializedTime;
  }

  public void setDriverInitializedTime(long driverInitializedTime) {
    this.driverInitializedTime = driverInitializedTime;
  }

  /**
   * Leaves out parameters, user capabilities, browser extensions and the wait and delay settings.
   */
  @Override
  public String toString() {
    return "Test Configurations: [deviceType=" + deviceType + ", mode=" + mode + ", testApp=" + testApp + ", otherApps=" + otherApps
        + ", rdtProxy=" + rdtProxy + ", appPackage=" + appPackage
        + ", appActivity=" + appActivity + ", caps=" + caps + ", driverInitializedTime=" + driverInitializedTime + "]";
  }
}
