package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * Actions of a native app session on the device cloud.
 */
public class RDTCloudNativeActionImpl extends RDTActionImpl {

	public RDTCloudNativeActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		super(testConfig, nsApi, session);
	}

	public void sendRBUStatsToCJVM() {
		sendPageStats(false);
	}
}
