package pacJnvmApi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the load-test host's API of one virtual user session: parameters held in a map, each
 * instance its own session instance id,
 * page stats written by the MessageFactory to NS_WDIR/logs/TR<testid>/rdt_page_stats.log.
 */
public class NSApi {
  public static int javaNvmDebugLevel = 0;
  public MessageFactory messageFactory;
  public int testId = 1234;
  private static int instances = 0;
  private final int sessInst = ++instances;
  private final Map<String, String> params = new HashMap<String, String>();
  private String deviceName;

  public NSApi() {
    // Like the host at test start: the test run gets a partition folder when it has none.
    File tr = new File(System.getenv("NS_WDIR") + "/logs/TR" + testId);
    String[] parts = tr.list((dir, name) -> name.matches("\\d{14}"));
    if (parts == null || parts.length == 0)
      new File(tr, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).mkdirs();
  }

  public int ns_get_testid() { return testId; }
  public int ns_get_nvmid() { return 0; }
  public int ns_get_userid() { return 0; }
  public int ns_get_sessinst() { return sessInst; }
  public int ns_get_groupid() { return 0; }
  public int ns_get_sessid() { return 0; }

  /** Each parameter holds one value here, so advancing keeps it. */
  public int ns_advance_param(String name) { return 0; }

  public int ns_save_string(String value, String name) {
    params.put(name, value);
    return 0;
  }

  public String ns_eval_string(String str) {
    Matcher m = Pattern.compile("\\{([^{}]*)\\}").matcher(str);
    StringBuffer sb = new StringBuffer();
    while (m.find())
      m.appendReplacement(sb, Matcher.quoteReplacement(params.getOrDefault(m.group(1), m.group())));
    m.appendTail(sb);
    return sb.toString();
  }

  public void setRDTDeviceName(String name) { deviceName = name; }

  /** Hands one page's stats to the host. */
  public int ns_rdt_page_stat(int pageId, String pageName, int status, long startTime, long endTime, double loadTime,
      long heroElementTime, String partition, String deviceInfo, String url) {
    messageFactory.send(new File(System.getenv("NS_WDIR") + "/logs/TR" + ns_get_testid() + "/rdt_page_stats.log"),
        pageId + "|" + pageName + "|" + status + "|" + startTime + "|" + endTime + "|" + loadTime + "|" + heroElementTime
            + "|" + partition + "|" + deviceInfo + "|" + url);
    return 0;
  }
}
