/*
 * Stand-in for the host engine's connectivity API (not served by any registry): the host side of a
 * chain, which receives the messages a transport sends towards the host.
 */
package com.softwareag.connectivity;

import java.util.List;

public interface HostSide {
	void sendBatchTowardsHost(List<Message> messages);
}
