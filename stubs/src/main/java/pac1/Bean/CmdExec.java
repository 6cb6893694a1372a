package pac1.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/** Stand-in for the load-test host's command runner: runs "cmd args" through a shell as this user. */
public class CmdExec {
  public Vector getResultByCommand(Vector out, String cmd, String args, int mode, String user, String pwd) {
    try {
      Process p = new ProcessBuilder("sh", "-c", cmd + " " + args).redirectErrorStream(true).start();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        while ((line = br.readLine()) != null)
          out.add(line);
      }
      p.waitFor();
    } catch (Exception e) {
      Log.stackTraceLog(CmdExec.class.getName(), "getResultByCommand", null, null, e.getMessage(), e);
    }
    return out;
  }
}
