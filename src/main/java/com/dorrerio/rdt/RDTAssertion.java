/*
 * Splits the options into the expected value, the stop flag and the remaining selectors, locates
 * the element through RDTActionImpl and judges it by the assertion's name. The latest started page
 * is then marked; a failure turns it into a failed page. The message goes to the debug log and the
 * trace file and is returned, whether the check passed or not.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.util.RDTUtils;

import java.util.ArrayList;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Checks a condition on an element for ns_assert and marks the latest started page with the result.
 * Names: elementPresent, textEquals, textContains. Options: the selector options of ns_click,
 * value=expected and stopSessionOnFail=true.
 */
public class RDTAssertion {
  private RDTActionImpl actionImpl;
  private NSApi nsApi;

  public RDTAssertion(RDTActionImpl actionImpl, NSApi nsApi) {
    this.actionImpl = actionImpl;
    this.nsApi = nsApi;
  }

  public static class RDTAssertionResult {
    private String assertMsg;

    RDTAssertionResult(String assertMsg) {
      this.assertMsg = assertMsg;
    }

    public String getAssertMsg() {
      return assertMsg;
    }
  }

  public RDTAssertionResult assertCondition(String assertionName, String... opts) {
    String expected = null;
    boolean stopSessionOnFail = false;
    ArrayList<String> selectors = new ArrayList<String>();
    for (String opt : opts) {
      // A limit of 2 keeps any further '=' inside the value, so "xpath=//button[@id='go']" stays
      // whole.
      String[] keyVal = opt.split("=", 2);
      // Only a value holding a {name} is evaluated; through RDTNSApiImpl an unresolved one becomes
      // null.
      if (keyVal[0].equalsIgnoreCase("value"))
        expected = RDTUtils.getParameterNameFromStr(keyVal[1]).equals("") ? keyVal[1] : nsApi.ns_eval_string(keyVal[1]);
      else if (keyVal[0].equalsIgnoreCase("stopSessionOnFail"))
        stopSessionOnFail = Boolean.parseBoolean(keyVal[1]);
      else
        selectors.add(opt);
    }

    boolean passed = false;
    String msg;
    // An unknown name fails without any lookup, but it still marks the page failed below.
    if (!assertionName.equals("elementPresent") && !assertionName.equals("textEquals") && !assertionName.equals("textContains")) {
      msg = "Assertion " + assertionName + " failed: unknown assertion";
    } else {
      NSElement ele = new NSElement();
      ele.setActionType("waitForElement");
      ele = actionImpl.parseOptsAndLocateElement(ele, true, true, selectors.toArray(new String[0]));
      if (ele.getElement() == null) {
        msg = "Assertion " + assertionName + " failed: element not found for " + selectors;
      } else if (assertionName.equals("elementPresent")) {
        passed = true;
        msg = "Assertion elementPresent passed: element found for " + selectors;
      } else {
        String text = ele.getElement().getText();
        // A null expected fails both checks, for example "Hello Ada" against "Bye" fails
        // textContains.
        passed = assertionName.equals("textEquals") ? text.equals(expected) : expected != null && text.contains(expected);
        msg = "Assertion " + assertionName + (passed ? " passed" : " failed") + ": text '" + text + "', expected '" + expected + "'";
      }
    }

    RDTPageTable page = actionImpl.getCurrentPage();
    // With no started page only the message reports the result.
    if (page != null) {
      page.setAssertionApplied(true);
      if (!passed) {
        page.setPageStatus(1);
        // A failed page keeps no load time, as RDTPageTable requires for pages that did not pass.
        page.setPageLoadTime(0);
        page.setStopSessionOnAssertionFail(stopSessionOnFail);
      }
    }
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTAssertion.class.getName(), "assertCondition", null, null, msg);
    RDTUtils.debugTraceLog.debugLog(nsApi, msg);
    return new RDTAssertionResult(msg);
  }
}
