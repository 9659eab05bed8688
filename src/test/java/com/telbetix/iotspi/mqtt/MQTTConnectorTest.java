package com.telbetix.iotspi.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.iotspi.datastructure.Conf;
import Telbetix.smeui.iotspi.datastructure.Sez;
import Telbetix.smeui.iotspi.datastructure.Sub;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.mqttmanager.MQTTManager;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MQTT connector's jobs and MQTTManager's, against an embedded broker on localhost:1883.
 */
public class MQTTConnectorTest {
	/**
	 * Created once before the first test and stopped after the last, so every test shares the same
	 * broker and its clients.
	 */
	private static Server broker;
	private MQTTPlugin plugin;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = startBroker(1883);
	}

	/**
	 * Binds to loopback on the given port, lets clients connect without credentials and turns
	 * persistence and telemetry off.
	 */
	public static Server startBroker(int port) throws Exception {
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(port));
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		Server server = new Server();
		server.startServer(config);
		return server;
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	@After
	public void unplug() {
		// The field is null when a test never called initPlugin or has already unplugged the
		// plugin itself.
		if (plugin != null) {
			plugin.unplug();
		}
	}

	private MQTTPlugin initPlugin() throws InterruptedException {
		ArrayList<SubInterface> subs = new ArrayList<SubInterface>();
		// IN carries MODE SUB and OUT has no mode; the tests rely on IN's messages becoming
		// events, while only OUT accepts writes through invoke.
		subs.add(new Sub("IN", new Conf(Map.of("TOPIC", "plugin/in", "MODE", "SUB"))));
		subs.add(new Sub("OUT", new Conf(Map.of("TOPIC", "plugin/out"))));
		plugin = new MQTTPlugin();
		assertTrue(plugin.init(new Sez("BROKER", new Conf(Map.of("BrokerIP", "127.0.0.1", "BrokerPort", "1883"))), new IoTConnectorConf(subs)));
		// The subscriptions complete after the connect
		Thread.sleep(500);
		return plugin;
	}

	/**
	 * Collects a new set on each call, which the tests then diff with removeAll to find the
	 * clients one step added.
	 */
	public static Set<String> clientIds(Server server) {
		return server.listConnectedClients().stream().map(ClientDescriptor::getClientID).collect(Collectors.toSet());
	}

	private static BlockingQueue<String> subscribe(String topic) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// A generated client id keeps this listener from clashing with the plugin's client on the
		// broker.
		MqttClient client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		// Each delivery is decoded as UTF-8 and queued, so a test can poll with a timeout.
		client.subscribe(topic, (t, message) -> received.add(new String(message.getPayload(), "UTF-8")));
		return received;
	}

	private static void publish(String topic, String text) {
		// With an empty topic array the manager holds no subscriptions and publishes through a
		// one-off client, as the last test checks.
		assertTrue(new MQTTManager("TEST", new String[0], "127.0.0.1", "1883", "", "").publishTextMessage(topic, text));
	}

	@Test
	public void initConnectsAndPingSaysTrue() throws Exception {
		Set<String> before = clientIds(broker);
		initPlugin();
		assertTrue(plugin.ping());
		Set<String> added = clientIds(broker);
		added.removeAll(before);
		// Exactly one new client id must appear, the one opened by the plugin's init.
		assertEquals(1, added.size());
	}

	@Test
	public void messagesOnSubModeTopicsReachEveryListener() throws Exception {
		initPlugin();
		BlockingQueue<SPIIoTEvent> first = new LinkedBlockingQueue<SPIIoTEvent>();
		BlockingQueue<SPIIoTEvent> second = new LinkedBlockingQueue<SPIIoTEvent>();
		plugin.addEventListener(first::add);
		plugin.addEventListener(second::add);
		publish("plugin/in", "21.5");
		// OUT has no SUB mode, so this message must not become an event; the final poll on first
		// checks that nothing more arrives within 500 ms.
		publish("plugin/out", "not subscribed");
		for (BlockingQueue<SPIIoTEvent> events : List.of(first, second)) {
			SPIIoTEvent event = events.poll(5, TimeUnit.SECONDS);
			assertEquals("IN", event.getSourceSubId());
			assertEquals("21.5", event.getDataTable().get("MESSAGE"));
		}
		assertEquals(null, first.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void invokePublishesOnTheWritableTopic() throws Exception {
		initPlugin();
		BlockingQueue<String> published = subscribe("plugin/out");
		IoTConnectorInput input = new IoTConnectorInput("OUT");
		input.setData("MESSAGE", "switch on");
		// invoke reports its outcome as text in the MESSAGE field rather than through an
		// exception.
		assertEquals("MQTT message succesfully wrote on topic plugin/out", plugin.invoke(input).getData("MESSAGE"));
		assertEquals("switch on", published.poll(5, TimeUnit.SECONDS));

		// With no data at all an empty text is published
		plugin.invoke(new IoTConnectorInput("OUT"));
		assertEquals("", published.poll(5, TimeUnit.SECONDS));

		IoTConnectorInput toSubscribed = new IoTConnectorInput("IN");
		toSubscribed.setData("MESSAGE", "switch on");
		// Writing to a sub in SUB mode returns an error text instead of publishing.
		assertEquals("Error writing MQTT message: sub IN doesn't contain a writable topic", plugin.invoke(toSubscribed).getData("MESSAGE"));
	}

	@Test
	public void unplugDisconnectsFromTheBroker() throws Exception {
		Set<String> before = clientIds(broker);
		initPlugin();
		Set<String> pluginClient = clientIds(broker);
		pluginClient.removeAll(before);
		assertTrue(plugin.unplug());
		// Nulling the field stops the @After hook from unplugging the same plugin a second time.
		plugin = null;
		// Gives the broker time to drop the plugin's connection before its client list is read.
		Thread.sleep(500);
		assertTrue(Collections.disjoint(pluginClient, clientIds(broker)));
	}

	@Test
	public void managerMainPublishesToItsTopicsAndPrintsWhatItReceives() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output with autoflush on; the finally block restores it even if main
		// throws.
		System.setOut(new PrintStream(printed, true));
		try {
			MQTTManager.main(new String[0]);
			// main with no arguments publishes to its own topics, and the sleep lets those
			// deliveries print before output is restored.
			Thread.sleep(1000);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Ricevuto:Messaggio ad SU1 su topic SU1"));
		assertTrue(printed.toString().contains("Ricevuto:Messaggio ad SU2 su topic SU2"));
	}

	@Test
	public void managerWithoutTopicsPublishesThroughAOneOffClient() throws Exception {
		BlockingQueue<String> received = subscribe("oneoff");
		MQTTManager manager = new MQTTManager("TEST", new String[0], "127.0.0.1", "1883", "", "");
		assertTrue(manager.publishTextMessage("oneoff", "direct"));
		assertEquals("direct", received.poll(5, TimeUnit.SECONDS));
		// A one-off publish never leaves the manager itself connected.
		assertEquals(false, manager.isConnected());
	}
}
