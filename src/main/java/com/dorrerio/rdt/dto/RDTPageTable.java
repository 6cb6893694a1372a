package com.dorrerio.rdt.dto;

/**
 * One page's record. Status 0 passed, 1 failed, 38 element not found. Load and total times are in
 * seconds; the load time stays 0 for a page that did not pass. Times in millis are epoch ms.
 */
public class RDTPageTable {
  private String pageName;
  private int pageStatus;
  private double pageLoadTime;
  private double totalPageInterValTime;
  private String pagePartition;
  private String pageURL;
  private long pageStartTimeInMilis;
  private long pageEndTimeInMilis;
  private long pageThinkTimeInMillis;
  private long heroElementTime;
  private boolean assertionApplied;
  private boolean stopSessionOnAssertionFail;
  private String pageImageClipFormat;

  public RDTPageTable(String pageName) {
    this.pageName = pageName;
  }

  public String getPageName() {
    return pageName;
  }

  public int getPageStatus() {
    return pageStatus;
  }

  public void setPageStatus(int pageStatus) {
    this.pageStatus = pageStatus;
  }

  public double getPageLoadTime() {
    return pageLoadTime;
  }

  public void setPageLoadTime(double pageLoadTime) {
    this.pageLoadTime = pageLoadTime;
  }

  public double getTotalPageInterValTime() {
    return totalPageInterValTime;
  }

  public void setTotalPageInterValTime(double totalPageInterValTime) {
    this.totalPageInterValTime = totalPageInterValTime;
  }

  public String getPagePartition() {
    return pagePartition;
  }

  public void setPagePartition(String pagePartition) {
    this.pagePartition = pagePartition;
  }

  public String getPageURL() {
    return pageURL;
  }

  public void setPageURL(String pageURL) {
    this.pageURL = pageURL;
  }

  public long getPageStartTimeInMilis() {
    return pageStartTimeInMilis;
  }

  public void setPageStartTimeInMilis(long pageStartTimeInMilis) {
    this.pageStartTimeInMilis = pageStartTimeInMilis;
  }

  public long getPageEndTimeInMilis() {
    return pageEndTimeInMilis;
  }

  public void setPageEndTimeInMilis(long pageEndTimeInMilis) {
    this.pageEndTimeInMilis = pageEndTimeInMilis;
  }

  /** When the think time after this page ended: the next page's start, or this page's end while it is the last. */
  public long getPageThinkTimeInMillis() {
    return pageThinkTimeInMillis;
  }

  public void setPageThinkTimeInMillis(long pageThinkTimeInMillis) {
    this.pageThinkTimeInMillis = pageThinkTimeInMillis;
  }

  public long getHeroElementTime() {
    return heroElementTime;
  }

  public void setHeroElementTime(long heroElementTime) {
    this.heroElementTime = heroElementTime;
  }

  public boolean isAssertionApplied() {
    return assertionApplied;
  }

  public void setAssertionApplied(boolean assertionApplied) {
    this.assertionApplied = assertionApplied;
  }

  public boolean isStopSessionOnAssertionFail() {
    return stopSessionOnAssertionFail;
  }

  public void setStopSessionOnAssertionFail(boolean stopSessionOnAssertionFail) {
    this.stopSessionOnAssertionFail = stopSessionOnAssertionFail;
  }

  /** String.format pattern of the page's clip image names: clipId, index, clip time in ms, file length. */
  public String getPageImageClipFormat() {
    return pageImageClipFormat;
  }

  public void setPageImageClipFormat(String pageImageClipFormat) {
    this.pageImageClipFormat = pageImageClipFormat;
  }
}
