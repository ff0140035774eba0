/*
 * Stand-in for the host engine's connectivity API (not served by any registry): what the host hands
 * to a plug-in's constructor.
 */
package com.softwareag.connectivity;

import java.util.Map;

public class PluginConstructorParameters {

	public static class TransportConstructorParameters {
		private final String chainId;
		private final Map<String, Object> config;
		private final HostSide hostSide;

		public TransportConstructorParameters(String chainId, Map<String, Object> config, HostSide hostSide) {
			this.chainId = chainId;
			this.config = config;
			this.hostSide = hostSide;
		}

		public String getChainId() {
			return chainId;
		}

		public Map<String, Object> getConfig() {
			return config;
		}

		public HostSide getHostSide() {
			return hostSide;
		}
	}
}
