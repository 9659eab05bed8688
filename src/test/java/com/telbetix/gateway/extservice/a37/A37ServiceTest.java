/*
 * Runs the wrapper, the registration thread and the gateway log appender against a local HTTP
 * server that records every request and answers with a settable status. Each test starts the
 * server only when it wants the gateway up, and the After method stops it so the next test can
 * bind the port again. Helpers read recorded requests back as messages, skipping registrations.
 */
package com.telbetix.gateway.extservice.a37;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.extservice.a37.http.PluginHttpDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.iotspi.mqtt.MQTTConnectorTest;
import com.telbetix.iotspi.mqttmanager.MQTTManager;

import io.moquette.broker.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * The gateway side, with the test's own HTTP server as the gateway on localhost:18765 and an
 * embedded broker on localhost:1883, as src/test/resources/gtwMicroservice.properties says.
 */
public class A37ServiceTest {
	private static final String FROM = "A37-test-a37";
	private static Server broker;
	/**
	 * Each request as its path, a space, then its body; filled on the server's thread and polled
	 * by the test.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final Gson gson = new Gson();
	private HttpServer gateway;
	/**
	 * Volatile because the test thread sets it while the server's handler thread reads it; 200
	 * makes the gateway accept.
	 */
	private volatile int status = 200;

	@BeforeClass
	public static void startBroker() throws Exception {
		// Set before any service starts, so the on-disk event cache lands under a fresh temporary
		// directory and begins empty.
		System.setProperty("user.home", Files.createTempDirectory("a37-home").toString());
		broker = MQTTConnectorTest.startBroker(1883);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	private void startGateway() throws IOException {
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
		gateway.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		gateway.start();
	}

	@After
	public void stopGateway() {
		if (gateway != null) {
			gateway.stop(0);
		}
	}

	/** The next message that the gateway got, past the registrations. */
	private GtwMessage nextMessage() throws InterruptedException {
		String request;
		// Loops past registrations, which the registration thread keeps posting; a five-second
		// timeout yields null and fails the test on startsWith.
		do {
			request = received.poll(5, TimeUnit.SECONDS);
		} while (request.startsWith("/register "));
		assertTrue(request.startsWith("/message "));
		return gson.fromJson(request.substring("/message ".length()), GtwMessage.class);
	}

	private void assertLog(String from, String value) throws InterruptedException {
		GtwMessage message = nextMessage();
		assertEquals(from, message.getFrom());
		assertEquals("LOGGER.in", message.getRoutingKey());
		assertEquals(PayloadType.LOG, message.getPayload().getType());
		// The value is a three-letter level code joined to the text, as in INFstarted.
		assertEquals(value, message.getPayload().getValue());
	}

	private void assertEvent(String text) throws InterruptedException {
		GtwMessage message = nextMessage();
		assertEquals(FROM, message.getFrom());
		assertEquals(PayloadType.EVENT, message.getPayload().getType());
		SPIIoTEvent event = gson.fromJson(message.getPayload().getValue(), SPIIoTEvent.class);
		assertEquals("SENSORS", event.getSourceSubId());
		assertEquals(text, event.getDataTable().get("MESSAGE"));
	}

	/**
	 * A name unique to each call keeps appenders from earlier tests off this logger; with
	 * additivity off, events go only to the gateway appender, and TRACE lets every level reach it.
	 */
	private static Logger gatewayLogger() {
		ExtGatewayAppender appender = new ExtGatewayAppender();
		appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
		appender.start();
		Logger logger = (Logger) LoggerFactory.getLogger("A37ServiceTest" + System.nanoTime());
		logger.setLevel(Level.TRACE);
		logger.setAdditive(false);
		logger.addAppender(appender);
		return logger;
	}

	private static void publish(String text) {
		assertTrue(new MQTTManager("TEST", new String[0], "127.0.0.1", "1883", "", "").publishTextMessage("sensors", text));
	}

	@Test
	public void logsReachTheGatewayAsLogMessages() throws Exception {
		startGateway();
		Logger logger = gatewayLogger();
		logger.info(MarkerFactory.getMarker("M1"), "started");
		// One marked log call yields two messages: one from FROM and one from FROM followed by the
		// marker name.
		assertLog(FROM, "INFstarted");
		assertLog(FROM + "M1", "INFstarted");
		logger.warn("careful with {}", "disk");
		assertLog(FROM, "WARcareful with disk");
		logger.debug("detail");
		assertLog(FROM, "DBGdetail");
		// Nothing is expected for trace: the next message checked is the error.
		logger.trace("dropped");
		Exception failure = new IllegalStateException("broken", new IOException("disk"));
		// The placeholder takes 3 and SLF4J treats the trailing exception as the throwable, which
		// then yields its own lines: its text, its cause, its message and one line per stack
		// frame.
		logger.error("failed at {}", 3, failure);
		assertLog(FROM, "ERRfailed at 3");
		assertLog(FROM, "ERR" + failure);
		assertLog(FROM, "ERRCause: " + failure.getCause());
		assertLog(FROM, "ERRMessage: broken");
		for (StackTraceElement frame : failure.getStackTrace()) {
			assertLog(FROM, "ERR" + frame.getClassName() + " (" + frame.getMethodName() + ": " + frame.getLineNumber() + ")");
		}
	}

	@Test
	public void logsArePrintedWhenTheGatewayIsDown() {
		// No gateway is started here, so the message can only be printed; stdout is swapped to
		// capture it and restored in finally.
		Logger logger = gatewayLogger();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			logger.info("nobody listens");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("payload=INFnobody listens"));
	}

	private ExtRegistrationThreadImpl startRegistration(GtwMicroserviceDef definition) {
		PluginHttpDispatcher dispatcher = new PluginHttpDispatcher();
		dispatcher.setGatewayUrl((String) definition.getOtherValues().get("gtwMicroservice.gateway.URL"));
		ExtRegistrationThreadImpl registration = new ExtRegistrationThreadImpl(dispatcher, LoggerFactory.getLogger("registration"));
		// The lambda serves as the microservice, handing the registration thread this definition.
		registration.setMicroservice(() -> definition);
		registration.startRegistrationThread();
		return registration;
	}

	@Test
	public void registrationTakenMakesTheDefinitionReady() throws Exception {
		startGateway();
		GtwMicroserviceDef definition = new ExtA37PluginWrapper().loadMicroserviceDefinition();
		ExtRegistrationThreadImpl registration = startRegistration(definition);
		assertTrue(received.poll(5, TimeUnit.SECONDS).startsWith("/register {\"uuid\":\"test-a37\""));
		// The pause gives the registration thread time to read the answer and mark the definition
		// ready.
		Thread.sleep(300);
		assertTrue(definition.isReady());
		registration.stopRegistrationThread();
	}

	@Test
	public void registrationIsTriedAgainUntilStopped() throws Exception {
		GtwMicroserviceDef definition = new ExtA37PluginWrapper().loadMicroserviceDefinition();
		ExtRegistrationThreadImpl registration = startRegistration(definition);
		Thread.sleep(1000);
		// No server listens yet, so the first try fails and the definition stays not ready.
		assertFalse(definition.isReady());
		// The gateway comes up but refuses: the next try, five seconds on, leaves it not ready
		status = 503;
		startGateway();
		assertTrue(received.poll(6, TimeUnit.SECONDS).startsWith("/register "));
		Thread.sleep(300);
		assertFalse(definition.isReady());
		registration.stopRegistrationThread();
		// Seven seconds without a request, more than the five-second gap between tries, shows the
		// thread stopped trying.
		assertNull(received.poll(7, TimeUnit.SECONDS));
	}

	@Test
	public void serviceRegistersAndForwardsEventsInOrder() throws Exception {
		startGateway();
		ExtA37PluginWrapper service = new ExtA37PluginWrapper();
		service.start();
		try {
			assertTrue(received.poll(5, TimeUnit.SECONDS).startsWith("/register "));
			// Gives the connector time to get ready on the broker before the first publish.
			Thread.sleep(500);
			for (String text : List.of("one", "two", "three")) {
				publish(text);
			}
			// Reading them back in publish order checks that order is kept from broker to gateway.
			for (String text : List.of("one", "two", "three")) {
				assertEvent(text);
			}
		} finally {
			service.stop();
		}
	}

	@Test
	public void eventsWaitOnDiskUntilTheGatewayIsBack() throws Exception {
		ExtA37PluginWrapper service = new ExtA37PluginWrapper();
		service.start();
		Thread.sleep(500);
		publish("kept");
		// The consumer gets at least one failed send in, so the event is still queued when the
		// service stops.
		Thread.sleep(1500);
		service.stop();
		// The cache directory is named after the uuid, under the user.home set in startBroker.
		assertTrue(new File(System.getProperty("user.home"), "etc/gtw-workingdir/plugins-cache/A37/test-a37").isDirectory());

		startGateway();
		// A fresh wrapper with the gateway up must deliver the event kept from the first run.
		service = new ExtA37PluginWrapper();
		service.start();
		try {
			assertEvent("kept");
		} finally {
			service.stop();
		}
	}

	@Test
	public void stopUnplugsTheConnectorAndEndsTheConsumer() throws Exception {
		startGateway();
		Set<String> connected = MQTTConnectorTest.clientIds(broker);
		ExtA37PluginWrapper service = new ExtA37PluginWrapper();
		service.start();
		Thread.sleep(500);
		service.stop();
		Thread.sleep(500);
		// Client ids after stop are all among those before start, so the connector's client has
		// left the broker.
		assertTrue(connected.containsAll(MQTTConnectorTest.clientIds(broker)));
		// Clearing drops the registrations so far; with registration and the consumer stopped,
		// nothing should arrive after the late publish.
		received.clear();
		publish("too late");
		assertNull(received.poll(2, TimeUnit.SECONDS));
	}
}
