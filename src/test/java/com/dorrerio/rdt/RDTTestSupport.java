/*
 * These helpers play the host's part in the tests. pageUrl lazily starts one local HTTP server
 * that serves a single test page. hostApi puts the given parameters into an NSApi and wraps it in
 * RDTNSApiImpl, and startSession passes that to init_rdt_session with short timeouts. testRunFile
 * and readFrom read the files of test run 1234.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

/** Plays the host's part for the tests: the session's parameters, a page to open, its stats. */
public class RDTTestSupport {
  /**
   * The covered button sits under an absolutely positioned white overlay, so a native click hits
   * the overlay instead of the button.
   */
  static final String PAGE = "<html><body><h1 id='title'>RDT test</h1><input id='user'>"
      + "<button id='go' onclick=\"document.getElementById('msg').textContent='Hello '+document.getElementById('user').value\">Go</button>"
      + "<p id='msg'></p><div style='position:relative'><button id='covered' onclick=\"this.textContent='clicked'\">Covered</button>"
      + "<div style='position:absolute;top:0;left:0;width:100%;height:100%;background:white'></div></div></body></html>";
  static HttpServer server;

  static String pageUrl() throws Exception {
    if (server == null) {
      // Port 0 lets the system choose a free port. The server is created once, reused by every
      // later call, and never stopped.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
        // PAGE.length() equals the byte count only because the page is plain ASCII.
        ex.sendResponseHeaders(200, PAGE.length());
        ex.getResponseBody().write(PAGE.getBytes());
        ex.close();
      });
      server.start();
    }
    return "url=http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  static NSApi hostApi(Map<String, String> params) {
    NSApi nsApi = new NSApi();
    nsApi.messageFactory = new MessageFactory();
    // ns_save_string takes the value first, then the name.
    params.forEach((name, value) -> nsApi.ns_save_string(value, name));
    return new RDTNSApiImpl(nsApi);
  }

  static RDTMain startSession(RDTTestConfig testConfig, Map<String, String> params) throws Exception {
    // Short waits keep the tests quick where a locator is meant to find nothing.
    testConfig.setWaitTimeOut(1);
    testConfig.setHeroEleWaitTimeout(2);
    testConfig.setPageLoadIdleTime(200);
    RDTMain main = new RDTMain();
    main.init_rdt_session(testConfig, hostApi(params));
    return main;
  }

  static File testRunFile(String name) {
    return new File(RDTConstant.NS_WDIR + "/logs/TR1234/" + name);
  }

  /** What was appended to a file of the test run since it had offset bytes. */
  static String readFrom(String name, long offset) throws Exception {
    byte[] all = Files.readAllBytes(testRunFile(name).toPath());
    // The offset is cast to int, so this assumes files under 2 GB. The bytes are decoded with the
    // default charset.
    return new String(all, (int) offset, all.length - (int) offset);
  }
}
