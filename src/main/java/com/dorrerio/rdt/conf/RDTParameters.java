package com.dorrerio.rdt.conf;

/**
 * Names of the session parameters that doAdvance_EvalParameter evaluates into getParameters().
 */
public interface RDTParameters {
  String[] TEST_PARAMETERS = { "device", "platform", "platform_version", "env", "browser", "browser_version", "network",
      "proxy_port", "profiling_enabled" };
}
