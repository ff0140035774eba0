/*
 * Stand-in for the host engine that loads a transport plug-in: it does the host's part and no more.
 * It reads a chain-config JSON file {"transport": class name, "chainId": optional, "config": {...}},
 * constructs the transport with an slf4j logger, calls start() and hostReady(), prints every message sent
 * towards the host as one line "<sag.type> <sag.channel> <payload as JSON>", hands each line
 * "<sag.type> <JSON payload>" read from standard input to deliverMessageTowardsTransport, and calls
 * shutdown() at the end of input.
 *
 * Run: stubs.HostRunner <chain-config.json>
 */
package stubs;

import com.softwareag.connectivity.AbstractSimpleTransport;
import com.softwareag.connectivity.HostSide;
import com.softwareag.connectivity.Message;
import com.softwareag.connectivity.PluginConstructorParameters.TransportConstructorParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class HostRunner {

	/** Constructs a transport as the host does. */
	@SuppressWarnings("unchecked")
	public static AbstractSimpleTransport createTransport(Map<String, Object> chainConfig, HostSide hostSide) throws Exception {
		String className = (String) chainConfig.get("transport");
		String chainId = (String) chainConfig.getOrDefault("chainId", "CumulocityChain");
		TransportConstructorParameters params = new TransportConstructorParameters(chainId, (Map<String, Object>) chainConfig.get("config"), hostSide);
		return (AbstractSimpleTransport) Class.forName(className).getConstructor(org.slf4j.Logger.class, TransportConstructorParameters.class)
				.newInstance(LoggerFactory.getLogger(className), params);
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Map<String, Object> chainConfig = JSONParser.defaultJSONParser().parse(Map.class, new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		AbstractSimpleTransport transport = createTransport(chainConfig, messages -> {
			synchronized (System.out) {
				for (Message m : messages)
					System.out.println(m.getMetadataMap().get("sag.type") + " " + m.getMetadataMap().get("sag.channel") + " " + JSON.defaultJSON().forValue(m.getPayload()));
				System.out.flush();
			}
		});
		transport.start();
		transport.hostReady();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			String[] typeAndPayload = line.split("\\s+", 2);
			Object payload = JSONParser.defaultJSONParser().parse(Map.class, typeAndPayload.length > 1 ? typeAndPayload[1] : "{}");
			transport.deliverMessageTowardsTransport(new Message(payload).putMetadataValue("sag.type", typeAndPayload[0]));
		}
		transport.shutdown();
		System.exit(0);
	}
}
