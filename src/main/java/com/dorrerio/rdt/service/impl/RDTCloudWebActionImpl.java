package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * Actions of a web session on the device cloud.
 */
public class RDTCloudWebActionImpl extends RDTActionImpl {

	public RDTCloudWebActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		super(testConfig, nsApi, session);
	}

	public void sendRBUStatsToCJVM() {
		sendPageStats(true);
	}
}
