/*
 * Delegates every method it overrides to the wrapped NSApi, so ids, parameters and page stats
 * reach the host unchanged. Only ns_eval_string differs: a result that is null or still holds a
 * {name} becomes null.
 */
package com.dorrerio.rdt.service.impl;

import pacJnvmApi.NSApi;

/**
 * Passes each call on to the host's NSApi, except that ns_eval_string gives null where a {name} was
 * left unresolved, so that callers keep the value they already hold.
 */
public class RDTNSApiImpl extends NSApi {

	private NSApi nsApi;

	public RDTNSApiImpl(NSApi nsApi) {
		this.nsApi = nsApi;
		// Shares the wrapped API's factory reference, so it must be set before construction.
		this.messageFactory = nsApi.messageFactory;
	}

	public int ns_get_testid() { return nsApi.ns_get_testid(); }
	public int ns_get_nvmid() { return nsApi.ns_get_nvmid(); }
	public int ns_get_userid() { return nsApi.ns_get_userid(); }
	public int ns_get_sessinst() { return nsApi.ns_get_sessinst(); }
	public int ns_get_groupid() { return nsApi.ns_get_groupid(); }
	public int ns_get_sessid() { return nsApi.ns_get_sessid(); }
	public int ns_advance_param(String name) { return nsApi.ns_advance_param(name); }
	public int ns_save_string(String value, String name) { return nsApi.ns_save_string(value, name); }
	public void setRDTDeviceName(String name) { nsApi.setRDTDeviceName(name); }

	public String ns_eval_string(String str) {
		String out = nsApi.ns_eval_string(str);
		// (?s) lets the match span newlines. "Hello {user}" left unresolved gives null, "Hello
		// Ada" passes; a value literally holding {word} also gives null, while "{a b}" does not
		// match.
		if (out == null || out.matches("(?s).*\\{\\w+\\}.*"))
			return null;
		return out;
	}

	public int ns_rdt_page_stat(int pageId, String pageName, int status, long startTime, long endTime, double loadTime,
			long heroElementTime, String partition, String deviceInfo, String url) {
		return nsApi.ns_rdt_page_stat(pageId, pageName, status, startTime, endTime, loadTime, heroElementTime, partition, deviceInfo, url);
	}
}
