/*
 * Fills an NSApi with the session parameters, wraps it in RDTNSApiImpl and hands it with an app
 * config to RDTMain.init_rdt_session. It then drives the app through actions numbered as pages 1
 * to 4, prints each page's record and ends the session. Last it lists the screenshot folder, whose
 * path is built from the same session ids as the one RDTScreenshotThread writes to, with NS_WDIR
 * read from the environment.
 */
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.util.Arrays;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

/**
 * Plays the host's part for one local native app session on the device stand-in: launches the
 * stand-in's app, types, clicks, swipes and prints what each page gave back.
 * Argument: the platform, android (default) or ios.
 */
public class NativeExample {
  public static void main(String[] args) throws Exception {
    NSApi nsApi = new NSApi();
    // Must be set before wrapping, because the RDTNSApiImpl constructor copies this reference.
    nsApi.messageFactory = new MessageFactory();
    nsApi.ns_save_string("local", "env");
    // With no argument the platform is android.
    nsApi.ns_save_string(args.length > 0 ? args[0] : "android", "platform");
    nsApi.ns_save_string("13", "platform_version");
    nsApi.ns_save_string("Pixel 7", "device");

    RDTTestConfig testConfig = RDTTestConfig.builder().mode(1).deviceType(0)
        .testApp(new File("stubs/apps/YOUR_APP_ID.xml").getAbsolutePath()).build();
    RDTMain main = new RDTMain();
    main.init_rdt_session(testConfig, new RDTNSApiImpl(nsApi));
    main.ns_launch_app(1, "Launch", "com.adesso.movee", ".MainActivity");
    main.ns_send_keys(2, "Search", "accessibilityid=search", "value=Dune");
    main.ns_click(3, "Go", "class=android.widget.Button");
    // ns_swipe takes screen coordinates and no page id, so it adds no page record; its return
    // value is printed as is.
    System.out.println("ns_swipe: " + main.ns_swipe(500, 1800, 500, 400));
    // XPath indexes from 1, so [4] picks the fourth matching icon of the bar.
    main.ns_click(4, "Profile", "xpath=(//android.widget.ImageView[@resource-id='com.adesso.movee:id/navigation_bar_item_icon_view'])[4]");
    // Ids 1 to 4 are the page ids the actions above used.
    for (int pageId = 1; pageId <= 4; pageId++)
      System.out.println("page " + pageId + ": " + Arrays.toString(main.getPageInfoForEndPage(pageId)));
    main.exit_rdt_session();
    File shots = new File(System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/screen_shots_"
        + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid());
    System.out.println("screenshots kept where the screen changed, in " + shots + ": " + Arrays.toString(shots.list()));
  }
}
