/*
 * Loads RDTConf from RDTConfig.dat in the RDT/config folder under NS_WDIR, and falls back to a
 * fixed Windows path when that variable is unset. Callers share one cached instance through
 * double-checked locking, and a forced read replaces it. readConfFile parses the JSON with Gson.
 * On any exception it logs the error and returns null, which leaves the cache empty so the next
 * call tries again.
 */
package com.dorrerio.rdt.conf;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import pac1.Bean.Log;

public class RDTFileConfig {
  public static String NS_WDIR = System.getenv("NS_WDIR") == null 
      ? "C:\\home\\appuser\\work" : System.getenv("NS_WDIR");
  public static String RDTConfPath = NS_WDIR + File.separator + "RDT" + File.separator + "config" ;
  public static String RDTConfFName = "RDTConfig.dat";
  
  /**
   * Declared volatile so that a thread seeing it non-null outside the lock also sees the fully
   * built object.
   */
  private static volatile RDTConf rdtConf = null;
  
  public static RDTConf loadConfigFile() {
    if(rdtConf == null) {
      synchronized (RDTFileConfig.class) {
          if(rdtConf == null) {
            rdtConf =  readConfFile();
          }
      }
      
    }
    return rdtConf;
  }
  
  public static RDTConf loadConfigFile(boolean forceRead) {
    if(rdtConf == null) 
      return loadConfigFile();
    else if(forceRead) {
      rdtConf =  readConfFile();  
    }
    return rdtConf;
  }

  private static RDTConf readConfFile() {
    Path rdtConfigFilePath = Paths.get(RDTConfPath, RDTConfFName);
    Log.debugLog(RDTFileConfig.class.getName(), "loadConfigFile", null, null, "RDT config file path = " + rdtConfigFilePath);
    try(FileReader fr = new FileReader(rdtConfigFilePath.toFile())){
      Gson gson = new Gson();
      RDTConf rdtConf = gson.fromJson(fr, RDTConf.class);
      Log.debugLog(RDTFileConfig.class.getName(), "initEnv", null, null, "RDT config object loaded from file read = " + rdtConf);      
      return rdtConf; 
    }
    catch(Exception e) {
      Log.stackTraceLog(RDTFileConfig.class.getName(), "loadConfigFile", null, null, "Exception in loadConfigFile", e);
    }
    return null;
  }
  
  public static void main(String[] args) {
    try {
      RDTFileConfig.loadConfigFile();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
