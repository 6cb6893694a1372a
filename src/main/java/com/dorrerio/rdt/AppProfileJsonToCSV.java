package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import pac1.Bean.Log;

/**
 * Merges the device cloud's app profiles into one CSV beside them: v1 is a JSON array of samples,
 * v2 an object with its samples under "data"; a sample is a flat object of "ts" (seconds since the
 * session start) and numeric metrics. One row per sample time, the time made absolute (epoch ms)
 * with the driver's start taken from the appium log.
 */
public class AppProfileJsonToCSV {
  private RDTTestConfig testConfig;

  public AppProfileJsonToCSV(RDTTestConfig testConfig) {
    this.testConfig = testConfig;
  }

  public void MergeV1WithV2Json(String v1Path, String v2Path) {
    String csvPath = v1Path.replaceAll("\\.json$", "") + ".csv";
    try (FileReader v1 = new FileReader(v1Path); FileReader v2 = new FileReader(v2Path)) {
      TreeMap<Double, Map<String, String>> rows = new TreeMap<Double, Map<String, String>>();
      LinkedHashSet<String> columns = new LinkedHashSet<String>();
      addSamples(JsonParser.parseReader(v1).getAsJsonArray(), "v1_", rows, columns);
      addSamples(JsonParser.parseReader(v2).getAsJsonObject().getAsJsonArray("data"), "v2_", rows, columns);

      try (PrintWriter out = new PrintWriter(csvPath)) {
        out.println("timestamp," + String.join(",", columns));
        for (Map.Entry<Double, Map<String, String>> row : rows.entrySet()) {
          StringBuilder line = new StringBuilder().append(testConfig.getDriverInitializedTime() + Math.round(row.getKey() * 1000));
          for (String column : columns)
            line.append(',').append(row.getValue().getOrDefault(column, ""));
          out.println(line);
        }
      }
      if (RDTMain.debugLevel > 0)
        Log.debugLog(AppProfileJsonToCSV.class.getName(), "MergeV1WithV2Json", null, null, "App profile CSV written: " + csvPath);
    } catch (Exception e) {
      Log.stackTraceLog(AppProfileJsonToCSV.class.getName(), "MergeV1WithV2Json", null, null, "Error in merging app profiles - " + e.getMessage(), e);
    }
  }

  private void addSamples(JsonArray samples, String prefix, TreeMap<Double, Map<String, String>> rows, LinkedHashSet<String> columns) {
    for (JsonElement sampleEle : samples) {
      JsonObject sample = sampleEle.getAsJsonObject();
      Map<String, String> row = rows.computeIfAbsent(sample.get("ts").getAsDouble(), ts -> new TreeMap<String, String>());
      for (Map.Entry<String, JsonElement> metric : sample.entrySet()) {
        if (!metric.getKey().equals("ts")) {
          columns.add(prefix + metric.getKey());
          row.put(prefix + metric.getKey(), metric.getValue().getAsString());
        }
      }
    }
  }
}
