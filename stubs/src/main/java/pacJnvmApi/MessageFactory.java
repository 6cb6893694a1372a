package pacJnvmApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Stand-in for the host's message channel: each message becomes a line of the given file. */
public class MessageFactory {
  public synchronized void send(File file, String message) {
    file.getParentFile().mkdirs();
    try (FileWriter fw = new FileWriter(file, true)) {
      fw.write(message + "\n");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
