package pac1.Bean;

import java.util.Properties;

/** Stand-in for the load-test host's configuration holder. */
public class Config {
  public static Properties configProp = new Properties();
  public static String logFilePrefix = "";

  public static void addConfigParam(String key, String value) {
    configProp.setProperty(key, value);
  }
}
