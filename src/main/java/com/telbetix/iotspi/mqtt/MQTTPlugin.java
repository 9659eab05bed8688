/*
 * Bridges a connector's subs to an MQTT broker. postInit reads broker settings from the sez
 * configuration and splits each sub's topic into a subscribed or writable table keyed by sub id.
 * It then builds an MQTTManager on the subscribed topics, with this plugin as its listener. invoke
 * publishes a request's MESSAGE on the sub's writable topic, and messageReceived maps an incoming
 * topic back to its sub and fires an event. invoke and unplug use the manager, so postInit must
 * have succeeded first.
 */
package com.telbetix.iotspi.mqtt;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.mqttmanager.MQTTManager;
import com.telbetix.iotspi.mqttmanager.MQTTManagerListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class MQTTPlugin extends SPIIoTConnectorAdapter implements MQTTManagerListener {
	private String sezId;
	
	/**
	 * Sub id to topic for subs not in SUB mode; invoke looks up its target topic here.
	 */
	private Hashtable<String, String> writableTopics = new Hashtable<String, String>();
	/**
	 * Sub id to topic for subs whose MODE is SUB; these topics are listened to and matched in
	 * messageReceived.
	 */
	private Hashtable<String, String> subscribedTopics = new Hashtable<String, String>();
	private MQTTManager mqttManager;
	private boolean initialized;
	
	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConnectorConf) {
		boolean result = false;
		if (aSez != null) {
			sezId = aSez.getId();
			SezConfInterface sezConf = aSez.getConf();
			String brokerIP = sezConf.getValue("BrokerIP");
			String brokerPort = sezConf.getValue("BrokerPort");
			String user = sezConf.getValue("User");
			// A missing user or password becomes an empty string; MQTTManager sends credentials
			// only when the user is non-empty.
			if (user == null) {
				user = "";
			}
			String password = sezConf.getValue("Password");
			if (password == null) {
				password = "";
			}
			ArrayList<SubInterface> subList = aConnectorConf.getSubList();
			for (SubInterface vSub : subList) {
				ArrayList<Hashtable<String, String>> subConfTable = vSub.getConf().getConfTable();
				String topic = null;
				// A sub with no MODE entry, or any MODE other than SUB (case-insensitive), counts
				// as writable; if several TOPIC entries appear, the last one wins.
				boolean subscribedTopic = false;
				for (Hashtable<String, String> ele : subConfTable) {
					if (ele.get("Name").equalsIgnoreCase("TOPIC")) {
						topic = ele.get("Value");
					} else if (ele.get("Name").equalsIgnoreCase("MODE")) {
						if (ele.get("Value").equalsIgnoreCase("SUB")) {
							subscribedTopic = true;
						}
					}
				}
				
				// Subs with no TOPIC entry go into neither table, so invoke reports them as
				// lacking a writable topic and no event is ever fired for them.
				if (topic != null) {
					if (subscribedTopic) {
						subscribedTopics.put(vSub.getId(), topic);
					} else {
						writableTopics.put(vSub.getId(), topic);						
					}
				}
			}
			// Duplicate topics shared by several subs stay duplicated in the array.
			String[] subscribedTopicsAsArray = new String[subscribedTopics.size()];
			int i = 0;
			for (String key : subscribedTopics.keySet()) {
				subscribedTopicsAsArray[i] = subscribedTopics.get(key);
				i++;
			}
			// The manager connects and subscribes during construction only when at least one
			// subscribed topic exists.
			this.mqttManager = new MQTTManager(sezId, subscribedTopicsAsArray, brokerIP, brokerPort, user, password);
			mqttManager.addMQTTManagerListener(this);
			// initialized is set only here, so ping returns true once postInit has succeeded,
			// whatever the broker's state.
			initialized = true;
			result = true;
		}
		return result;
	}

	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput input) {
		IoTConnectorResponse response = new IoTConnectorResponse();
		Set<String> keys = input.getKeys();
		String message = "";
		// The payload is the MESSAGE value; with no keys or no MESSAGE entry, an empty string is
		// published.
		if (keys.size() > 0) {
			message = input.getData("MESSAGE");
			if (message == null) {
				message = "";
			}
		}
		String topic = writableTopics.get(input.getSubId());
		if (topic != null) {
			// Every path adds one MESSAGE entry describing the outcome; publish failures are
			// reported there, not thrown.
			if (this.mqttManager.publishTextMessage(topic, message)) {
				response.addData("MESSAGE", "MQTT message succesfully wrote on topic " + topic);
			}
			else {
				response.addData("MESSAGE", "Error writing MQTT message on topic " + topic);
			}
		} else {
			response.addData("MESSAGE", "Error writing MQTT message: sub " + input.getSubId() + " doesn't contain a writable topic");
		}
		return response;
	}

	@Override
	public boolean unplug() {
		this.mqttManager.disconnect();
		return true;
	}

	@Override
	public boolean ping() {
		if (initialized) {
			return true;
		}
		return false;
	}

	@Override
	public void messageReceived(String topic, String text) {
		String vSubId = null;
		// The topic is matched case-insensitively and the first sub found in hashtable order gets
		// the event, so if two subs share a topic only one receives it; messages on unmatched
		// topics are dropped.
		for (String sub : subscribedTopics.keySet()) {
			if (topic.equalsIgnoreCase(subscribedTopics.get(sub))) {
				vSubId = sub;
				break;
			}
		}
		if (vSubId != null) {
			SPIIoTEvent event = new SPIIoTEvent(vSubId);
			event.setData("MESSAGE", text);
			fireEventToTelbetix(event);
		}
	}

}
