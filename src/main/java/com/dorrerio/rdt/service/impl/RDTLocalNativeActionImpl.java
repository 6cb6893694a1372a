package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * Actions of a native app session on the local hub.
 */
public class RDTLocalNativeActionImpl extends RDTActionImpl {

	public RDTLocalNativeActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		super(testConfig, nsApi, session);
	}

	public void sendRBUStatsToCJVM() {
		sendPageStats(false);
	}
}
