package pac1.Bean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the load-test host's logger: writes each line to standard error. */
public class Log {
  private static void write(String level, String cls, String method, String msg) {
    System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + cls + "." + method + ": " + msg);
  }

  public static void debugLog(String cls, String method, String s1, String s2, String msg) {
    write("DEBUG", cls, method, msg);
  }

  public static void debugLogAlways(String cls, String method, String s1, String s2, String msg) {
    write("DEBUG", cls, method, msg);
  }

  public static void errorLog(String cls, String method, String s1, String s2, String msg) {
    write("ERROR", cls, method, msg);
  }

  public static void stackTraceLog(String cls, String method, String s1, String s2, String msg, Throwable t) {
    StringWriter sw = new StringWriter();
    if (t != null)
      t.printStackTrace(new PrintWriter(sw));
    write("ERROR", cls, method, msg + "\n" + sw);
  }
}
