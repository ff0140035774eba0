/*
 * Stand-in for the host engine's connectivity API (not served by any registry): the base class of a
 * transport plug-in. The host constructs it, calls start(), hostReady(), hands it messages with
 * deliverMessageTowardsTransport and finally calls shutdown().
 */
package com.softwareag.connectivity;

import java.util.Map;

import org.slf4j.Logger;

public abstract class AbstractSimpleTransport {
	protected final Logger logger;
	protected final Map<String, Object> config;
	protected final String chainId;
	protected final HostSide hostSide;

	public AbstractSimpleTransport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) {
		this.logger = logger;
		this.config = params.getConfig();
		this.chainId = params.getChainId();
		this.hostSide = params.getHostSide();
	}

	public void start() throws Exception {
	}

	public void hostReady() throws Exception {
	}

	public void shutdown() throws Exception {
	}

	public abstract void deliverMessageTowardsTransport(Message message) throws Exception;
}
