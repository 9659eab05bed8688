/*
 * Reads its definition from a classpath properties file, then start builds the pieces in order: a
 * registration thread posting to the gateway URL, the event queue, and last a connector created by
 * reflection from the class name in the definition. The wrapper is the connector's listener, so
 * each event the connector fires becomes a queued message. stop unplugs the connector first, so no
 * event arrives once the queue has been stopped.
 */
package com.telbetix.gateway.extservice.a37;

import Telbetix.smeui.iotspi.datastructure.Conf;
import Telbetix.smeui.iotspi.datastructure.Sez;
import Telbetix.smeui.iotspi.datastructure.Sub;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.google.gson.Gson;
import com.telbetix.gateway.extservice.a37.http.PluginHttpDispatcher;
import com.telbetix.gateway.extservice.a37.queue.A37EventQueueService;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The A37 external service: hosts the IoT SPI connector named in its definition, keeps itself
 * registered with the gateway and forwards the connector's events to the gateway through the
 * persistent event queue.
 */
public class ExtA37PluginWrapper implements GtwMicroserviceInterface, SPIIoTEventListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExtA37PluginWrapper.class);
	/**
	 * The definition: gtwMicroservice.uuid, gtwMicroservice.gateway.URL and the connector's
	 * settings, a37.connector.class, a37.sez (its id), a37.sez.NAME, a37.subs (their ids, comma
	 * separated) and a37.sub.ID.NAME.
	 */
	private static final String DEFINITION = "/gtwMicroservice.properties";

	/**
	 * Null until loadMicroserviceDefinition runs; handleEvent and the queue consumer read the uuid
	 * and the gateway URL from it.
	 */
	private GtwMicroserviceDef microserviceDefinition;
	private ExtRegistrationThreadImpl registrationThread;
	private A37EventQueueService queueService;
	private SPIIoTConnectorInterface connector;
	private Gson gson = new Gson();

	public GtwMicroserviceDef loadMicroserviceDefinition() {
		Properties properties = new Properties();
		try (InputStream in = ExtA37PluginWrapper.class.getResourceAsStream(DEFINITION)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Every property, the uuid included, is copied as a String, which the String casts in
		// start and conf rely on.
		Map<String, Object> otherValues = new HashMap<String, Object>();
		for (String name : properties.stringPropertyNames()) {
			otherValues.put(name, properties.getProperty(name));
		}
		// Each call replaces the kept definition with a new one, not ready until a registration is
		// taken.
		microserviceDefinition = new GtwMicroserviceDef(properties.getProperty("gtwMicroservice.uuid"), otherValues);
		return microserviceDefinition;
	}

	@Override
	public GtwMicroserviceDef getMicroserviceDefinition() {
		return microserviceDefinition;
	}

	/**
	 * Registers with the gateway, opens the event queue and starts the connector.
	 */
	public void start() throws ReflectiveOperationException {
		Map<String, Object> values = loadMicroserviceDefinition().getOtherValues();
		PluginHttpDispatcher dispatcher = new PluginHttpDispatcher();
		dispatcher.setGatewayUrl((String) values.get("gtwMicroservice.gateway.URL"));
		registrationThread = new ExtRegistrationThreadImpl(dispatcher, LOGGER);
		registrationThread.setMicroservice(this);
		registrationThread.startRegistrationThread();
		// The queue opens before the connector starts, so handleEvent can already save events
		// fired during init.
		queueService = new A37EventQueueService();
		queueService.init(this);

		String connectorClass = (String) values.get("a37.connector.class");
		// Needs an accessible no-argument constructor; any reflective failure leaves start as a
		// ReflectiveOperationException.
		connector = (SPIIoTConnectorInterface) Class.forName(connectorClass).getDeclaredConstructor().newInstance();
		connector.addEventListener(this);
		ArrayList<SubInterface> subs = new ArrayList<SubInterface>();
		// For a37.subs set to "IN, OUT" this makes subs IN and OUT, whose settings come from the
		// keys a37.sub.IN.* and a37.sub.OUT.*; each id is trimmed before both uses.
		for (String subId : ((String) values.get("a37.subs")).split(",")) {
			subs.add(new Sub(subId.trim(), conf(values, "a37.sub." + subId.trim() + ".")));
		}
		// A false result is only logged; registration and the queue keep running either way.
		if (connector.init(new Sez((String) values.get("a37.sez"), conf(values, "a37.sez.")), new IoTConnectorConf(subs))) {
			LOGGER.info("Connector " + connectorClass + " started");
		} else {
			LOGGER.error("Connector " + connectorClass + " failed to start");
		}
	}

	/**
	 * Keeps each key that starts with the prefix, minus the prefix: under "a37.sez." the key
	 * "a37.sez.BrokerIP" becomes "BrokerIP", while "a37.sez", the sez id itself, lacks the
	 * trailing dot and is left out.
	 */
	private Conf conf(Map<String, Object> values, String prefix) {
		Map<String, String> conf = new HashMap<String, String>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			if (value.getKey().startsWith(prefix)) {
				conf.put(value.getKey().substring(prefix.length()), (String) value.getValue());
			}
		}
		return new Conf(conf);
	}

	/**
	 * Unplugs the connector, then stops the event queue and the registration thread.
	 */
	public void stop() {
		connector.unplug();
		queueService.stopService();
		registrationThread.stopRegistrationThread();
	}

	/**
	 * Saves each event of the connector as a message to the gateway, whose payload is the event
	 * as JSON: its sourceSubId and its dataTable.
	 */
	@Override
	public void handleEvent(SPIIoTEvent event) {
		// Runs on whichever thread the connector fires from; the message is only saved here, and
		// the queue consumer sends it later.
		GtwMessage message = new GtwMessage();
		message.setFrom("A37-" + microserviceDefinition.getUuid());
		message.setTimestamp(event.getTimestamp());
		PayloadObject payload = new PayloadObject();
		payload.setType(PayloadType.EVENT);
		// Gson writes every non-null field, so the timestamp goes along too and the null quality
		// is left out.
		payload.setValue(gson.toJson(event));
		message.setPayload(payload);
		queueService.saveMessage(message);
	}

	public void logError(Exception e) {
		LOGGER.error("", e);
	}

	public static void main(String[] args) throws ReflectiveOperationException {
		ExtA37PluginWrapper wrapper = new ExtA37PluginWrapper();
		wrapper.start();
		// The hook is added only after start returns, so a failed start installs no stop.
		Runtime.getRuntime().addShutdownHook(new Thread(wrapper::stop));
	}
}
