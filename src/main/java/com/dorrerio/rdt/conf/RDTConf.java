/*
 * Holds the configuration tree that RDTFileConfig fills from a JSON file with Gson. An outer
 * RDTConf wraps one Config, which holds two Cloud entries, cloud and local, of the same shape.
 * Each Cloud carries a hub URL, credentials, a Devices pair of native and web strings, and a
 * string map under networkType. The types are plain getter and setter holders whose toString
 * methods nest, so printing the root prints the whole tree.
 */
package com.dorrerio.rdt.conf;

import java.util.HashMap;

public class RDTConf {
	
	Config config;

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config configObject) {
		this.config = configObject;
	}

	@Override
	public String toString() {
		return "RDTConf [ConfigObject=" + config + "]";
	}
	
	/**
	 * Both fields share the Cloud type, so the local entry has the same keys as the cloud entry;
	 * either one stays null when the JSON has no matching object.
	 */
	public class Config{
		Cloud cloud;
		Cloud local;
		
		public Cloud getCloud() {
			return cloud;
		}

		public Cloud getLocal() {
			return local;
		}
		public void setCloud(Cloud cloudObject) {
			this.cloud = cloudObject;
		}
		public void setLocal(Cloud localObject) {
			this.local = localObject;
		}
		@Override
		public String toString() {
			return "Config [CloudObject=" + cloud + ", LocalObject=" + local + "]";
		}
		
	}
	public class Cloud {
		private String hubUrl;
		private String username;
		private String passkey;
		Devices devices;
		/**
		 * Stays null unless the source JSON holds a networkType object; getNetworkType hands out
		 * the map itself, so changes made by callers show up in this object.
		 */
		HashMap<String, String> networkType;
		
		
		public HashMap<String, String> getNetworkType() {
			return networkType;
		}

		public void setNetworkType(HashMap<String, String> networkType) {
			this.networkType = networkType;
		}

		public String getHubUrl() {
			return hubUrl;
		}

		public String getUsername() {
			return username;
		}

		public String getPasskey() {
			return passkey;
		}
		public Devices getDevices() {
			return devices;
		}

		public void setHubUrl(String hubUrl) {
			this.hubUrl = hubUrl;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public void setPasskey(String passkey) {
			this.passkey = passkey;
		}
		public void setDevices(Devices devicesObject) {
			this.devices = devicesObject;
		}

		@Override
		public String toString() {
			// passkey is masked so it never ends up in logs
			return "Cloud [hubUrl=" + hubUrl + ", username=" + username + ", passkey=" + (passkey == null ? null : "****") + ", DevicesObject="
					+ devices + "]";
		}
	}
	
	public class Devices{
		private String nativeApp;
		private String web;
		
		public String getNative() {
			return nativeApp;
		}

		public String getWeb() {
			return web;
		}

		public void setNative(String nativeApp) {
			this.nativeApp = nativeApp;
		}

		public void setWeb(String web) {
			this.web = web;
		}

		@Override
		public String toString() {
			return "Devices [nativeApp=" + nativeApp + ", web=" + web + "]";
		}
		
	}
}
