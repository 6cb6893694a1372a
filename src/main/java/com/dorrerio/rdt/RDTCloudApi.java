/*
 * Downloads the artifacts of a finished BrowserStack session and turns the session recording into
 * per-page clips and numbered snapshot images. downloadVideoForSession polls the session JSON
 * until the recording is ready and saves the video under the test run's partition. For native apps
 * it also fetches two app-profiling JSON files and the appium, device and text logs through curl.
 * Parsing the appium log fills appiumStartTime and nativeAppVideoOffset, and
 * splitClipIntoPageVideo reads both later, so the download must run before the split. The split
 * cuts one clip per page with external tools and lists the clips for an ffmpeg concat that
 * rewrites the session video; it then turns each clip into images renamed into the snapshot
 * folder. Every file name is built from the nvm, user, session instance, group and session ids
 * taken from NSApi.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

import pac1.Bean.CmdExec;
import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * RDTCloudApi - public class : Class for API for Device Cloud Providers
 **/
public class RDTCloudApi {

  /**
   * Taken from the test config in the constructor; it supplies the cloud username and passkey for
   * every HTTP request and curl call.
   */
  RDTConf rdtConf;
  private String className = "RDTCloudApi";
  /**
   * Whole seconds from the appium log's first timestamp to the app launch line.
   * downloadVideoForSession sets it for native apps and splitClipIntoPageVideo reads it, so it
   * stays 0 until a download has run.
   */
  private int nativeAppVideoOffset;
  private RDTTestConfig testConfig;
  private NSApi nsApi;
  /**
   * The first 22 characters of the downloaded appium log's first line. It stays empty until
   * parsed, and createVideoPageWiseOnOffset falls back to running offsets when converting it
   * yields 0.
   */
  private String appiumStartTime = "";
  /**
   * Path of the ffmpeg concat list. splitClipIntoPageVideo assigns it just before
   * createVideoPageWiseOnOffset appends one line per page clip to it.
   */
  private String pageVideoFileList;
  /**
   * Gets one entry per page clip from createClipFromPageVideo: the speed index when positive,
   * otherwise -1. Nothing here clears it, so it keeps growing across calls.
   */
  public ArrayList<Integer> speedIndexArraylist = new ArrayList<>();

  /**
   * Only the test config and nsApi are kept. The cloud config is read from the test config once
   * here.
   */
  public RDTCloudApi(RDTTestConfig rdtTestConfig, NSApi nsApi, RDTSession session) {
    this.testConfig = rdtTestConfig;
    this.rdtConf = testConfig.getRdtConf();
    this.nsApi = nsApi;
  }

  /**
   * Download video using url from session json and if any appium url then call it.
   * @param sessionId
   * @param testConfig
   * @param pageStartTime
   * @param pageStartPartition
   */
  public void downloadVideoForSession(String sessionId, RDTTestConfig testConfig, long pageStartTime, String pageStartPartition) {

    // Non-null after the loop only when it ends on a done or timeout status. The retry path resets
    // it to null, so an exit through a retry limit hands null to downloadVideo.
    String videoUrl = null;
    String appiumLogsUrl = null;
    String videoFilePath = "";
    String deviceLogUrl = null;
    String textLogsUrl = null;
    Log.debugLog(className, "downloadVideoForSession", null, null, "downloadVideoForSession partitionID/Partition: " + pageStartTime + "/" + pageStartPartition);
    try {
      // Browser sessions and native app sessions use different API paths, and the native flag
      // selects the app-automate one.
      String url = "https://api.browserstack.com/automate/sessions/" + sessionId + ".json";
      if(testConfig.isNative()) {
        url = "https://api.browserstack.com/app-automate/sessions/" + sessionId + ".json";
      }
      String authString = rdtConf.getConfig().getCloud().getUsername() + ":" + rdtConf.getConfig().getCloud().getPasskey();
      // HTTP Basic credentials: user:passkey encoded in base64. The plain authString is kept
      // separately for curl's -u option.
      String authStringEnc = new String(Base64.encodeBase64(authString.getBytes()));
      // Shared by both retry branches below, so missing-field responses and non-200 responses
      // count toward the same limit.
      int retryCount = 0;
      
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "downloadVideoForSession", null, null, "BS Session Json URL: " + url);
      // Calling url to get the video url from browser stack.
      while (true) {

        // Accepts any certificate chain. It is used only by the client built when CURL_INSECURE is
        // "1", and it is rebuilt on every poll.
        TrustManager[] selfTrustManager = new TrustManager[] { new X509TrustManager() {
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          }

          public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          }
        } };

        // Accepts every host name, for the same CURL_INSECURE client.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
          public boolean verify(String hostname, SSLSession session) {
            return true;
          }
        };

        // Initialised with no key managers and the default random source; only the insecure client
        // uses it.
        SSLContext sslContext = SSLContext.getInstance("ssl");
        sslContext.init(null, selfTrustManager, null);

        // Skip certificate checks only when insecure mode is requested
        Client client = "1".equals(System.getenv("CURL_INSECURE"))
            ? ClientBuilder.newBuilder().hostnameVerifier(hostnameVerifier).sslContext(sslContext).build()
            : ClientBuilder.newClient();

        WebTarget webtarget = client.target(url);

        Response resp = webtarget.request().accept("application/json").header("Authorization", "Basic " + authStringEnc).get(Response.class);

        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "downloadVideoForSession", null, null, "Response Status Code: " + resp.getStatus());

        if (resp.getStatus() == 200) {
          // The entity is read before the client is closed, because closing a JAX-RS client also
          // closes its responses.
          HashMap<String, Object> sessionUrlObj = resp.readEntity(HashMap.class);
          client.close();
          // If automation_session is missing, this is null and the next line throws, which ends
          // the whole method in the outer catch.
          HashMap<String, Object> automationSessionObj = (HashMap<String, Object>) sessionUrlObj.get("automation_session");
          if (automationSessionObj.get("video_url") != null && automationSessionObj.get("status") != null) {
            videoUrl = automationSessionObj.get("video_url").toString();
            // The optional log URLs stay null when absent and are passed on unchanged to
            // getOffsetFromAppiumLogs.
            if (automationSessionObj.get("appium_logs_url") != null) {
              appiumLogsUrl = automationSessionObj.get("appium_logs_url").toString();
            }
            if (automationSessionObj.get("device_logs_url") != null) {
              deviceLogUrl = automationSessionObj.get("device_logs_url").toString();
            }
            if (automationSessionObj.get("logs") != null) {
              textLogsUrl = automationSessionObj.get("logs").toString();
            }
            if (RDTMain.debugLevel > 0)
              Log.debugLog(className, "downloadVideoForSession", null, null, "Video Url: " + videoUrl.toString() + "Session Object Status: " + automationSessionObj.get("status").toString());
            // Compared case-insensitively. Only these two statuses mean the recording is final.
            if (automationSessionObj.get("status").toString().equalsIgnoreCase("done") || (automationSessionObj.get("status").toString().equalsIgnoreCase("timeout"))) {
              break;
            }
          } else {
            // On the missing-field path the count rises to 120, and the next such response breaks
            // out.
            if(retryCount < 120) {
              retryCount++;
            } else {
              break;
            }
          }
          Thread.sleep(1000);
          // The URL is cleared after each unfinished poll, so only a final-status response leaves
          // a usable value.
          videoUrl = null;
          if (RDTMain.debugLevel > 0)
            Log.debugLog(className, "downloadVideoForSession", null, null, "going to retry video url not found in response: " + automationSessionObj.get("status"));
        } else {
          client.close();
          // Post-increment: the loop breaks on the failure seen when the count already stood at
          // 120, then sleeps are skipped.
          if (retryCount++ == 120)
            break;
          Thread.sleep(1000);
        }
      }
      Log.debugLog(className, "downloadVideoForSession", null, null, "After Break");
      Log.debugLog(className, "downloadVideoForSession", null, null, "going to get videoFilePath - partitionName/TestId" + pageStartPartition);
      // Session video folder under the partition the caller passed. splitClipIntoPageVideo
      // rebuilds the same path from RDTUtils.getCurrentPartition().
      videoFilePath = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageStartPartition + "/rbu_logs/sessionVideos/";

      Log.debugLog(className, "downloadVideoForSession", null, null, "going to get videoFilePath: " + videoFilePath);
      File f = new File(videoFilePath);
      if (!f.exists()) {
        f.mkdirs();
      }

      Log.debugLog(className, "downloadVideoForSession", null, null, "going to get videoFilePath: " + "session_video_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + 
      nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4");
      // The ids keep each virtual user's session video separate. splitClipIntoPageVideo expects
      // exactly this name.
      videoFilePath = videoFilePath + "session_video_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + 
          nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4";

      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "downloadVideoForSession", null, null, "The videoFilePath: " + videoFilePath);

      /*************************************
       * Call a method to download the video
       *************************************/
      RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading session video from the device");
      // Blocks for up to 13 attempts spaced 10 seconds apart.
      downloadVideo(videoUrl, videoFilePath);

      if(testConfig.isNative()) {
        //Download apppprofile v1 and v2
        //App Profile log dump path
        
        String basePath=System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageStartPartition + "/rbu_logs/";
        // Shared suffix for the v1 and v2 profile files, matching the ids used in the video name.
        String fileId=nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" +  nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid();
        String appProfilePath = basePath + "/appProfile";
        File appProfilePathFileObj=new File(appProfilePath);
        // Creates the appProfile folder, and any missing parents, before either curl download
        // writes into it.
        appProfilePathFileObj.mkdirs();
        appProfilePath+="/profile"+"_"+ fileId + ".json";
        
        //API v1 url
        String appProfileUrl = "https://app-automate.browserstack.com/api/v1/sessions/" + sessionId + "/app_profiling";

        // The v1 endpoint returns a JSON array and v2 a JSON object; the last argument tells
        // checkappProfileResponse which type to parse.
        checkappProfileResponse(appProfileUrl, appProfilePath, authString, authStringEnc,false);
        
        //API v2 url
        String appProfilePathV2 = basePath + "/appProfile";
        appProfilePathV2+="/profileV2"+"_"+ fileId + ".json";
        
        String appProfileUrlV2="https://app-automate.browserstack.com/api/v2/sessions/" + sessionId + "/app_profiling";
        
        checkappProfileResponse(appProfileUrlV2, appProfilePathV2, authString, authStringEnc,true);

        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "downloadAppProfile", null, null, "App Profile Url:" + appProfileUrl + ", App Profile fileName :" + appProfilePath);
        /*****************************************************
         * make call to get appium logs from browser stack end
         ****************************************************/
        RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading appium log");
        // Only the appium log's offset is kept. The device and text calls still download and scan
        // their logs, but their return values are discarded. The appium call also sets
        // appiumStartTime and the driver initialized time.
        nativeAppVideoOffset = getOffsetFromAppiumLogs(appiumLogsUrl, nsApi, pageStartPartition, "appium");
        RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading device log");
        getOffsetFromAppiumLogs(deviceLogUrl, nsApi, pageStartPartition, "device");
        RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading text log");
        getOffsetFromAppiumLogs(textLogsUrl, nsApi, pageStartPartition, "text");
        RDTUtils.debugTraceLog.debugLog(nsApi, "Log files downloaded successfully. You can view it from Dashboard > Manage Load > Logs > Log Viewer");
        
        // Merging needs both files. If either download failed, only an error is logged and any
        // existing file is left untouched.
        if(new File(appProfilePath).exists() && new File(appProfilePathV2).exists()) {
          AppProfileJsonToCSV appProfileJsonToCSV = new AppProfileJsonToCSV(testConfig);
          
          appProfileJsonToCSV.MergeV1WithV2Json(appProfilePath, appProfilePathV2);
        }
        else {
          
          Log.errorLog(className, "downloadVideoForSession", "", "", "App profile (v1 & v2) files are not available - ");
        }
      }

    } catch (Exception e) {
      // Any failure, including ones thrown while polling, is logged and swallowed. The caller gets
      // no signal, and nativeAppVideoOffset keeps its previous value.
      if (RDTMain.debugLevel > 0)
        Log.errorLog(className, "downloadVideoForSession", "", "", "Error getting Download Session Video - " + e);
      Log.stackTraceLog(RDTCloudApi.class.getName(), "downloadVideoForSession", null, null, "Exception in download video = ", e);
    }
  }
  
  /**
   * Makes up to 10 GET attempts. On a 200 the body is parsed only to confirm it is a JSON array
   * (v1) or object (v2), then curl fetches the same URL again into appProfilePath. A parsed body
   * ends the loop, a null body waits 5 seconds, and a non-200 status retries at once. Errors are
   * logged and ignored, so callers must check that the file exists.
   */
  private void checkappProfileResponse(String appProfileUrl, String appProfilePath, String authString, String authStringEnc,Boolean isV2) {
    
      try {
        TrustManager[] selfTrustManager = new TrustManager[] { new X509TrustManager() {
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          }

          public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          }
        } };

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
          public boolean verify(String hostname, SSLSession session) {
            return true;
          }
        };

        // Built once and shared by all 10 attempts.
        SSLContext sslContext = SSLContext.getInstance("ssl");
        sslContext.init(null, selfTrustManager, null);
        
        for(int i=0;i<10;i++) { //Max 10 attempts
          // Skip certificate checks only when insecure mode is requested
          Client client = "1".equals(System.getenv("CURL_INSECURE"))
              ? ClientBuilder.newBuilder().hostnameVerifier(hostnameVerifier).sslContext(sslContext).build()
              : ClientBuilder.newClient();
  
          WebTarget webtarget = client.target(appProfileUrl);
  
          Response resp = webtarget.request().accept("application/json").header("Authorization", "Basic " + authStringEnc).get(Response.class);
          
          if (RDTMain.debugLevel > 0)
            Log.debugLog(className, "checkappProfileResponse", null, null, "The response appProfileUrl- " + resp.getStatus() + " resp String: " + resp.toString());
          
          if(resp.getStatus()==200) {
            
            HashMap<String, Object> respListV2=null;
            ArrayList respList=null;
            
            if(isV2)
              respListV2=resp.readEntity(HashMap.class);
            else
              respList=resp.readEntity(ArrayList.class);
            client.close();

            if (RDTMain.debugLevel > 0)
              Log.debugLog(className, "checkappProfileResponse", "", "", "Got 200 resp code goign to fill resp List: Iteration: "+i+": "+respListV2);
            
            String cmd;
            // The curl command mirrors the JAX-RS client choice, adding --insecure only when
            // CURL_INSECURE is "1".
            boolean isInsecure = "1".equals(System.getenv("CURL_INSECURE"));
            if(isInsecure){
              // Runtime.exec splits this string on whitespace, so the credentials and paths must
              // not contain spaces.
              cmd = "curl --insecure -u "+authString+" "+appProfileUrl+" -o "+appProfilePath;
            }else{
              cmd = "curl -u "+authString+" "+appProfileUrl+" -o "+appProfilePath;
            }

            if (RDTMain.debugLevel > 0)
              Log.debugLog(className, "checkappProfileResponse", "", "", "Download Link : " + cmd.replace(authString, "****"));

            // Waits at most 60 seconds for curl. A slower download may still be writing when the
            // loop moves on.
            executeCommand(cmd);
            // A non-null parsed body stops retrying, whether or not curl succeeded.
            if((isV2 && respListV2!=null) || (respList!=null)) {
              break;
            }
            else 
              Thread.sleep(5000);
        }
          else
            client.close();
        }
      }
      catch(Exception e){
      
        Log.errorLog(className, "checkappProfileResponse", "", "", "The response appProfileUrl  Error: "+appProfileUrl+" -- "+e);
      }
  }

  /**
   * Convenience form that always waits for the process, up to the 60-second limit.
   */
  public Process executeCommand(String command) {
    return executeCommand(command,true);
  }
  
  /**
   * Runs the command without a shell: Runtime.exec splits it on whitespace, so pipes, redirects
   * and quotes are passed literally. When waiting, the process gets at most 60 seconds and whether
   * it finished is ignored, so it may still be running on return. Returns null only if starting or
   * waiting throws.
   */
  public Process executeCommand(String command, boolean istoWaitForProcess) {
    Process child = null;
    try {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "executeCommand", "", "", "command to Execute :" + command);

      child = Runtime.getRuntime().exec(command);
      if(istoWaitForProcess){
        child.waitFor(60000, TimeUnit.MILLISECONDS);
      }

      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "executeCommand", "", "", "command executed successfully.");

    } catch (Exception e) {
      Log.errorLog(className, "executeCommand", "", "", e.getMessage() + e);
      return null;
    }
    return child;
  }

  private void downloadVideo(String videoUrl, String videoFilePath) {
    try {
      int retryCount = 0;
      boolean isFileSaved = false;
      while (!isFileSaved) {
        try {
          // getResponse creates the target file before connecting. So the existence check below is
          // reached only when getResponse returned without throwing.
          getResponse(videoUrl, videoFilePath);
          File f = new File(videoFilePath);
          if (f.exists()) {
            if (RDTMain.debugLevel > 0)
              Log.debugLog(className, "downloadVideo", null, null, "Session video saved successfully. Video File path - " + videoFilePath);
            break;
          }
        } catch (Exception e) {
          Log.errorLog(className, "downloadVideo", "", "", e.getMessage());
        }
        // Checked before the increment, so counts 0 through 12 give 13 tries and 12 ten-second
        // waits, about two minutes in all.
        if (retryCount == 12) {
          if (RDTMain.debugLevel > 0)
            Log.debugLog(className, "downloadVideo", null, null, "Error: Reached upto maximum retry count. Video file is not avaiable. URL = " + videoUrl);
          break;
        }
        Thread.sleep(10000);
        retryCount++;
      }
    } catch (Exception e) {
      Log.stackTraceLog(className, "downloadVideo", "", "", e.getMessage(), e);
    }
  }

  public static boolean getResponse(String url, String filePath) throws Exception {

    // Copies in 1024-byte chunks.
    int size = 1024;
    OutputStream outStream = null;
    URLConnection uCon = null;
    InputStream is = null;
    URL downloadUrl = new URL(url);
    File download = new File(filePath);
    // A null or malformed URL throws on the line above, before this file is created.
    if (!download.exists()) {
      download.createNewFile();
    }
    // Opened without append, so a retry truncates whatever an earlier failed attempt left behind.
    outStream = new BufferedOutputStream(new FileOutputStream(filePath));
    try {
    uCon = downloadUrl.openConnection();
    is = uCon.getInputStream();

    byte[] buf = new byte[size];
    int bytesRead;
    while ((bytesRead = is.read(buf)) != -1) {
      // The chunk is decoded with the platform charset only for the search; the raw bytes are
      // written unchanged.
      String chunk = new String(buf, 0, bytesRead);
      // A chunk containing an XML declaration is treated as not being video. The download aborts
      // after earlier chunks were already written, and downloadVideo retries.
      if (chunk.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
        throw new FileNotFoundException();
      }
      outStream.write(buf, 0, bytesRead);
    }
    } finally {
    // The finally block closes both streams on success and failure alike; outStream is already
    // open if openConnection throws.
    if (is != null) {
      is.close();
    }
    if (outStream != null) {
      outStream.close();
    }
    }
    return true;
  }

  /**
   * call appium logs url and get offset from the logs
   * @param logsUrl
   * @param nsApi
   * @param fileName 
   * @return offset
   */
  private int getOffsetFromAppiumLogs(String logsUrl, NSApi nsApi, String pageStartPartition, String fileName) {

    if (RDTMain.debugLevel > 0)
      Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "URL : " + logsUrl + " | FileName: " + fileName);

    // Stays -1 when either timestamp is not found. It is also returned as -1 when the log was
    // never saved, and 0 when parsing throws.
    int offset = -1;
    String lineStr=null;

    try {
      String line;
      String cmd;
      String appiumLogDumpPath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageStartPartition+ "/rbu_logs/logs/";
      File f = new File(appiumLogDumpPath);
      if (!f.exists()) {
        // mkdir creates only the final logs folder, unlike the mkdirs calls elsewhere, so rbu_logs
        // must already exist for curl to write here.
        f.mkdir();
      }
      // Log dump path
      appiumLogDumpPath = appiumLogDumpPath + fileName + "_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid()
          + ".log";
  
      String authString = rdtConf.getConfig().getCloud().getUsername() + ":" + rdtConf.getConfig().getCloud().getPasskey();
      boolean isSaved = false;
      int countNum = 0;
      // The program and its arguments are kept apart for CmdExec.
      cmd = "curl";
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "Download Link : " + cmd);
      String args;
      boolean isInsecure = "1".equals(System.getenv("CURL_INSECURE"));
      if(isInsecure){
         args = "--insecure -u " + authString + " " + logsUrl + " -o " + appiumLogDumpPath;
      }else{
         args = " -u " + authString + " " + logsUrl + " -o " + appiumLogDumpPath;
      }
      CmdExec cmdExecObj = new CmdExec();
      // Up to 12 runs, 1 second apart. The file counts as saved only when its first line is
      // non-empty and not an XML declaration, so an empty download or an XML reply triggers
      // another run; each run overwrites the file via -o.
      while (true) {
        countNum++;
        Vector vec = new Vector();
        cmdExecObj.getResultByCommand(vec, cmd, args, 1, "svcuser", "svcuser");
        if (new File(appiumLogDumpPath).exists()) {
        FileReader fr = new FileReader(new File(appiumLogDumpPath));
        BufferedReader br = new BufferedReader(fr);
        // An empty file makes readLine return null, leaving isSaved false.
        if ((line = br.readLine()) != null) {
          if (line.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
            br.close();
          } else if (line.equals("")) {
            br.close();
          } else {
            isSaved = true;
          }
        }
          br.close();
        }
        if (isSaved) {
          break;
        }
        else if(countNum == 12) {
         break;
        }
        else {
          Thread.sleep(1000);
        }
      }
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "APPIUM Logs Status :" + isSaved);
      // Parse the saved log for the start and app launch times
      if (isSaved) {
        // Second pass over the saved file to find the start and launch timestamps.
        FileReader fr = new FileReader(new File(appiumLogDumpPath));
        BufferedReader br = new BufferedReader(fr);
        try {
        String startDate = null;
        String applaunchTime = null;
        int count = 1;
        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "appiumLogsUrl" + logsUrl);
        while ((line = br.readLine()) != null) {
          lineStr=line;
          // The first line supplies the start time: its first 22 characters, in yyyy-MM-dd
          // HH:mm:ss:SS form. A shorter line throws, which the outer catch turns into a return of
          // 0.
          if (count == 1) {
            if (!line.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
              startDate = line.substring(0, 22);
            }
          } else {
            // Only the appium log sets the driver initialized time. Every other line, in any of
            // the three logs, goes on to the launch checks.
            if(line.contains("Event 'newSessionRequested' logged at") && fileName.equals("appium")) {
              if (RDTMain.debugLevel > 0)
                Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "found newSessionRequested at: " + line);

              // For a line ending in "logged at 12345 (x)", the digits between the prefix and the
              // next space give 12345. With no following space, the number runs to the end of the
              // line.
              String prefix = "logged at ";
              int startIndex = line.indexOf(prefix) + prefix.length();
              int endIndex = line.indexOf(" ", startIndex);

              long newSessionStartTime = Long.parseLong(line.substring(startIndex, endIndex == -1 ? line.length() : endIndex));
              testConfig.setDriverInitializedTime(newSessionStartTime);
              
              if (RDTMain.debugLevel > 0)
                Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "newSessionRequested at: " + newSessionStartTime);
            } else {
              // The launch marker is either the launcher intent or a focus message naming the
              // configured package and activity. The timestamp is taken from the line after the
              // marker, and the scan stops at the first match. A marker on the last line leaves
              // applaunchTime null.
              if (line.contains("android.intent.category.LAUNCHER")) {
                if ((line = br.readLine()) != null)
                  applaunchTime = line.substring(0, 22);
                break;
              } else if (testConfig.getAppPackage() != null && testConfig.getAppActivity() != null && line.contains(testConfig.getAppPackage()) && line.contains(testConfig.getAppActivity()) && line.contains("to be focused")) {
                if ((line = br.readLine()) != null)
                  applaunchTime = line.substring(0, 22);
                break;
              }
            }
          }
          count++;
        }
        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "startDate: " + startDate + "applaunchTime: " + applaunchTime);
        // Only the appium log stores its start time, so the later device and text downloads cannot
        // overwrite the value createVideoPageWiseOnOffset relies on.
        if (fileName.equals("appium"))
          appiumStartTime = startDate;
        br.close();
        // The offset is computed only when both timestamps were found; otherwise the method
        // returns -1.
        if (startDate != null && applaunchTime != null) {
          offset = getOffsetFromDate(startDate, applaunchTime);
        }
        } finally {
          br.close();
        }
      } else {
        return -1;
      }
    } catch (Exception e) {
      Log.errorLog(className, "getOffsetFromAppiumLogs", "", "", e.getMessage() + " line = " + lineStr + e);
      return 0;
    }
    return offset;
  }

  private int getOffsetFromDate(String startTime, String appLaunchTime) {
    // Parses the 22-character prefixes. A fraction such as "50" is read as 50 milliseconds.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    try {
      Date startDate = formatter.parse(startTime);
      Date endDate = formatter.parse(appLaunchTime);
      // Whole seconds, truncated. For example, a start at 10:00:02:50 and a launch at 10:00:09:75
      // are 7025 ms apart, giving 7.
      int offset = (int) (endDate.getTime() - startDate.getTime()) / 1000;

      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "getOffsetFromDate", "", "", "OFFSET____------->" + offset);
      return offset;
    } catch (ParseException e) {
      Log.errorLog(className, "getOffsetFromDate", null, null, e.getMessage() + e);
    }
    // A parse failure returns 0, the same as a launch that coincides with the start.
    return 0;
  }

  /**
   * To split session video into page video
   * @param pageTableMap
   * @param driverInitializeStartTime
   * @param sessionId
   */
  public void splitClipIntoPageVideo(HashMap<Integer, RDTPageTable> pageTableMap, long driverInitializeStartTime, String sessionId) {

    if (RDTMain.debugLevel > 0)
      Log.debugLog(className, "splitClipIntoPageVideo", null, null, "splitClipIntoPageVideo method called. driverInitializeStartTime - " + driverInitializeStartTime + ", sessionId - " + sessionId + ", pageStartPartition - "
          + RDTUtils.getCurrentPartition());

    try {
      // Rebuilds the session video path written by downloadVideoForSession, this time from the
      // current partition.
      String videoFileNameWithPath = RDTConstant.NS_WDIR + "/logs/TR" + (nsApi.ns_get_testid()) + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/sessionVideos/";
      videoFileNameWithPath = videoFileNameWithPath + "session_video_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_"
          + nsApi.ns_get_sessid() + ".mp4";
      String sourceVideoFileName = "session_video_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4";

      // The millisecond timestamp gives each call its own image folder.
      String pageVideoFolder = RDTConstant.NS_WDIR + "/logs/TR" + (nsApi.ns_get_testid()) + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/sessionVideos/" + "image_" + System.currentTimeMillis();

      File f1 = new File(pageVideoFolder);
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "splitClipIntoPageVideo", null, null, "pageVideoFolder - " + pageVideoFolder);

      // Everything below runs only when the folder was newly created.
      if (!f1.exists()) {
        f1.mkdirs();
        // Writes frames of the full session video into the new folder; the call waits up to 60
        // seconds.
        String command = "nsu_split_video_to_img -p " + videoFileNameWithPath + " -f 1 -i " + pageVideoFolder;
        executeCommand(command);

        if (testConfig.isNative()) {
          int videoStartoffsetTime = nativeAppVideoOffset;
          // browserName is evaluated through NSApi. For "ios" the appium-log offset is dropped and
          // the first clip starts at 0, unless appiumStartTime later overrides per-page offsets.
          if ("ios".equals(nsApi.ns_eval_string("{browserName}"))) {
            videoStartoffsetTime = 0;
          }
          if (RDTMain.debugLevel > 0)
            Log.debugLog(className, "splitClipIntoPageVideo", null, null, "offset time" + videoStartoffsetTime);
          
          // Must be assigned before createVideoPageWiseOnOffset, which appends "file <path>" lines
          // to it.
          pageVideoFileList = RDTConstant.NS_WDIR + "/logs/TR" + (nsApi.ns_get_testid()) + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/sessionVideos/" + "test_" + System.currentTimeMillis();

          createVideoPageWiseOnOffset(pageTableMap, sourceVideoFileName, videoFileNameWithPath, videoStartoffsetTime);

          // The ffmpeg concat demuxer reads the list, -safe 0 allows absolute paths, and -c copy
          // joins without re-encoding. -y overwrites the session video with the joined page clips.
          // If no clip was produced, the list file never exists and ffmpeg leaves the video as it
          // was.
          String concatCommand = "ffmpeg -y -f concat -safe 0 -i "+ pageVideoFileList+ " -c copy "+videoFileNameWithPath+"";
          executeCommand(concatCommand);
          RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading of session video completed");
        }
      }
     }catch (Exception e) {
      Log.stackTraceLog(className, "splitClipIntoPageVideo", "", "", e.getMessage(), e);
    }
  }

  /**
   * 
   * @param pageDurationMap
   * @param sourceVideoFileName
   * @param videoFileNameWithPath
   * @param videoStartoffsetTime
   */
  private void createVideoPageWiseOnOffset(HashMap<Integer, RDTPageTable> pageDurationMap, String sourceVideoFileName, String videoFileNameWithPath, int videoStartoffsetTime) {
    // Pages are visited in the map's iteration order, and each produces one clip cut by
    // nsu_split_video. Each clip is listed for concat only if it exists, and is always passed on
    // to createClipFromPageVideo. The start offset is recomputed from appiumStartTime when that
    // converts to a positive epoch; otherwise it runs on from the previous page's end.
    try {

      int videoOffset = videoStartoffsetTime;
      // A negative start, such as -1 from missing log timestamps, is clamped to the start of the
      // video.
      if (videoOffset < 0) {
        videoOffset = 0;
      }

      for (Map.Entry<Integer, RDTPageTable> entry : pageDurationMap.entrySet()) {
        Integer key = entry.getKey();
        RDTPageTable rdtPageTableDTO = pageDurationMap.get(key);
        // The duration is the page load time; when that is not positive, the total page interval
        // time is used instead.
        double durationOfVideo = rdtPageTableDTO.getPageLoadTime();

        if (rdtPageTableDTO.getPageLoadTime() <= 0) {
          durationOfVideo = rdtPageTableDTO.getTotalPageInterValTime();
        }

        // A zero duration becomes 1 so the cut is never empty. Negative interval values pass
        // through unchanged.
        if(durationOfVideo == 0) {
          durationOfVideo = 1;
        }

        if (RDTMain.debugLevel > 0) {
          Log.debugLog(className, "createVideoPageWiseOnOffset", "", "", "method called..." + key + " - "
              + rdtPageTableDTO.getPageStartTimeInMilis() + ", "
              + rdtPageTableDTO.getPageEndTimeInMilis() + ", "
              + rdtPageTableDTO.getPageThinkTimeInMillis());
          Log.debugLog(className, "createVideoPageWiseOnOffset", "", "", "PAGELOAD: " + rdtPageTableDTO.getPageLoadTime() + " AppiumStartTime: "
              + appiumStartTime);
        }

        // An empty, null or malformed appiumStartTime converts to 0, which keeps the running
        // offset.
        long appiumStartTimeInMilliSec =  getEpochTimeStamp(appiumStartTime, ZoneOffset.UTC);
        // For example, a page starting 12,500 ms after the appium start time gives an offset of
        // 12.
        int offset = (int) ((rdtPageTableDTO.getPageStartTimeInMilis() - appiumStartTimeInMilliSec) / 1000);
        if (appiumStartTimeInMilliSec > 0)
          videoOffset = offset;

        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "createVideoPageWiseOnOffset", "", "", " offset calculated: " + videoOffset);

        String destVideoFileName = RDTConstant.NS_WDIR + "/logs/TR" + (nsApi.ns_get_testid()) + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/videos";
        File f = new File(destVideoFileName);
        if (!f.exists()) {
          f.mkdirs();
        }

        // The map key is appended, so every page of a session gets its own clip name.
        String destVideoFileNameWithPath = destVideoFileName + "/V_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + 
            nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + "_" + key
            + ".mp4";

        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "createVideoPageWiseOnOffset", "", "startOffset: ", videoOffset + ", duration:" + durationOfVideo + " for page:" + rdtPageTableDTO.getPageName() + ", session:" + nsApi.ns_get_sessinst() + ", userid:" + nsApi.ns_get_userid());

        String command = "nsu_split_video -s " + videoOffset + " -t " + durationOfVideo  + " -i " + videoFileNameWithPath + " -d " + destVideoFileNameWithPath;
        executeCommand(command);

        // Only clips that exist are listed, so a failed cut is left out of the concat. List order
        // follows the map's iteration order.
        if (new File(destVideoFileNameWithPath).exists())
        {
        // Opened in append mode, which creates the list file on the first write.
        FileOutputStream fos = new FileOutputStream(new File(pageVideoFileList), true);
        fos.write(("file " + destVideoFileNameWithPath + "\n").getBytes());
        fos.close();
        }

        createClipFromPageVideo(destVideoFileName, destVideoFileNameWithPath, rdtPageTableDTO.getPageName(), rdtPageTableDTO);

        // Advances the running offset by the duration truncated to an int, so 3.7 adds 3. This
        // only matters when appiumStartTime gave no epoch.
        videoOffset = videoOffset + (int) durationOfVideo;
      }
    } catch (Exception e) {
      Log.stackTraceLog(className, "createVideoPageWiseOnOffset", "", "", e.getMessage(), e);
    }
  }

  /**
   * To Split Page Video into Clip & write it into specific format
   * @param destVideoFileName
   * @param destVideoFileNameWithPath
   * @param pageName
   * @param rdtPageTableDTO
   */
  private void createClipFromPageVideo(String destVideoFileName, String destVideoFileNameWithPath, String pageName,RDTPageTable rdtPageTableDTO) {
    // Splits one page clip into images and records a speed index for it. Each image is then
    // renamed into the snapshot folder under the page's clip format, using its frame number, a
    // time of 100 per frame, and its size relative to the first image.
    try {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "createClipFromPageVideo", "", "", "method called ," + "destVideoFileName = " + destVideoFileName + ", destVideoFileNameWithPath = " + destVideoFileNameWithPath + ", pageName = "
            + pageName);

      // The millisecond suffix keeps repeated pages with the same name in separate folders.
      String filePath = destVideoFileName + "/" + pageName + "_" + System.currentTimeMillis();
      File f = new File(filePath);
      if (!f.exists()) {
        f.mkdirs();
      }
      String command = "nsu_split_video_to_img -p " + destVideoFileNameWithPath + " -f 10 -i " + filePath;
      executeCommand(command);

      String openCVLibPath = RDTConstant.NS_WDIR + "/thirdparty/lib/libopencv_java.so";
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "createClipFromPageVideo", "", "", "openCVLibPath: " + openCVLibPath);
      // Loaded from an absolute path on every call. A missing library throws UnsatisfiedLinkError,
      // which is an Error and so passes through every catch (Exception) in this class.
      System.load(openCVLibPath);  // Load the opencv library
      //Create Speed Index
      int speedIndex = createSpeedIndex(filePath);
      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "createClipFromPageVideo", "", "", "speedIndex = " + speedIndex);

      // A non-positive result is recorded as -1, so the list still gets exactly one entry per
      // clip.
      if(speedIndex > 0 ) {
        speedIndexArraylist.add(speedIndex);
      }else {
        speedIndexArraylist.add(-1);
      }

      File[] listFiles = f.listFiles();
      // Sorted by number, so "10" comes after "9". If the folder cannot be listed, listFiles is
      // null and the outer catch handles it.
      Arrays.sort(listFiles, new NumericalNameComparator());

      // The first image's size is the baseline subtracted from later sizes; it stays 0 when no
      // images were made.
      long firstFileSize = 0;
      if(listFiles.length > 0)
        firstFileSize = listFiles[0].length();

      int inpDirLen = listFiles.length;
      long clipTime=0;

      String snapShotDirectory = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" +RDTUtils.getCurrentPartition() + "/rbu_logs/snap_shots/";
      File snap = new File(snapShotDirectory);
      if (!snap.exists()) {
        snap.mkdirs();
      }

      if (RDTMain.debugLevel > 0)
        Log.debugLog(className, "createClipFromPageVideo", "", "", "inpDirLen = " + inpDirLen + ", file = " + f.getAbsolutePath());

      for (int x = 0; x < inpDirLen; x++) {
        if (RDTMain.debugLevel > 0)
          Log.debugLog(className, "createClipFromPageVideo", "", "", "List_File_Sorted_Name = " + listFiles[x].getName());

        String imageFileName = listFiles[x].getName();
        // The part of the name before the first dot must be an integer; other names throw and are
        // skipped by the inner catch.
        String fileName[] = imageFileName.split("\\.");
        String index = fileName[0];

        int imageNumber;
        try {
          imageNumber = Integer.parseInt(index);
          int counter = imageNumber - 1;

          long fileLength = listFiles[x].length();
          // The baseline is subtracted only when the image is larger, so smaller images keep their
          // raw size.
          if(firstFileSize < fileLength)
            fileLength = fileLength - firstFileSize;

          int clipId = 0;
           // For example, image "5.jpg" gives counter 4 and clipTime 400. At 3500 bytes against a
           // 2000-byte first image, its size value becomes 1500.
           clipTime = counter * 100;
          // Each page's format string receives clip id 0, the frame counter, the clip time and the
          // size, in that order.
          String outFile = String.format(rdtPageTableDTO.getPageImageClipFormat(), clipId, counter, clipTime, fileLength);

          String origFileName = snapShotDirectory + outFile;

          // Rename image file here
          File newFileName = new File(origFileName);
          // renameTo moves the image into the snapshot folder. A false result is only logged.
          boolean status = listFiles[x].renameTo(newFileName);
          Log.debugLog(className, "createClipFromPageVideo", null, null, "rename status = " + status + ",new = " + origFileName + ",old =" + listFiles[x].getAbsolutePath());
        } catch (Exception e) {
          Log.stackTraceLog(className, "createClipFromPageVideo", "", "", e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      Log.stackTraceLog(className, "createClipFromPageVideo", "", "", e.getMessage(), e);
    }
  }

  /**
   * This class is used for comparing the number of file and sort them
   */
  static class NumericalNameComparator implements Comparator<File> {
    /**
     * Orders files by the integer formed from all the digits in their names.
     */
    @Override
    public int compare(File file1, File file2) {
      // Extract numerical part from file names
      int number1 = extractNumber(file1.getName());
      int number2 = extractNumber(file2.getName());
      // Compare the extracted numbers
      return Integer.compare(number1, number2);
    }

    // Helper method to extract numerical part from file name
    private int extractNumber(String name) {
      // For example, "img_012.png" gives 12, and a name with no digits gives 0. More digits than
      // an int can hold throws NumberFormatException out of the sort.
      String number = name.replaceAll("\\D", ""); // Remove non-digit characters
      return number.isEmpty() ? 0 : Integer.parseInt(number); // Parse numerical part to integer
    }
  }

  /**
   * Method to Calculate SpeedIndex
   */
  public int createSpeedIndex(String filePath) {

    return 0;
  }

  /**
   * This function is used get no of files in the folder(directory) path is passed as an argument
   */
  public static int countFiles(String path) {
    // A missing path makes listFiles return null, so the caught exception returns 0, the same as
    // an empty folder.
    try {
      File f = new File(path);
      File[] fileArr = f.listFiles();
      return fileArr.length;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   * This function is used for converting date/time in format defined by us after appending timezone to epoch format for ex "2022-01-10 05:20:03:66"
   */
  public long getEpochTimeStamp(String date, ZoneOffset offset) {
    try {
      // Expects exactly two fraction digits after the last colon, so ":66" means 660 ms.
      // Surrounding spaces are trimmed first.
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SS");
      LocalDateTime dateTime = LocalDateTime.parse(date.trim(), formatter);
      // The local time is read at the given offset; the caller passes UTC.
      long milliseconds = dateTime.atOffset(offset).toInstant().toEpochMilli(); // Convert to epoch milliseconds
      return milliseconds;
    } catch (Exception e) {
      Log.stackTraceLog(className, "getEpochTimeStamp", "", "", e.getMessage(), e);
    }
    // 0 signals failure, and createVideoPageWiseOnOffset treats it as no appium start time.
    return 0;
  }
}
