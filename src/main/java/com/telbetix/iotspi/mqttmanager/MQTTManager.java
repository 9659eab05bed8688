/*
 * Wraps the Paho MQTT client for a single broker. When there is at least one listened topic, the
 * constructor connects an async client and blocks until the connect settles. The connect's success
 * callback then subscribes to each non-empty topic, and every arriving message is decoded as UTF-8
 * and passed to all registered listeners. publishTextMessage reuses the async client when it is
 * connected; otherwise it opens, publishes on and closes a short-lived synchronous client.
 */
package com.telbetix.iotspi.mqttmanager;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTManager implements MqttCallback, IMqttActionListener {
	public static final String ENCODING = "UTF-8";
	/**
	 * Applied to subscriptions; published messages are sent as built, without setting a QoS.
	 */
	public static final int QUALITY_OF_SERVICE = 2;

	protected String name;
	protected String[] listenedTopics;

	protected String clientId;

	protected MqttAsyncClient subscribedClient; 

	protected MemoryPersistence memoryPersistence;

	/**
	 * Kept so onSuccess can tell the connect completion apart from subscribe completions, which
	 * report to the same listener.
	 */
	protected IMqttToken connectToken;
	/**
	 * Holds only the most recent subscribe issued; main polls it to know subscribing has finished.
	 */
	protected IMqttToken subscribeToken;
	
	private String user;
	private String password;

	private String brokerIP;

	private String brokerPort;
	
	/**
	 * Listeners are notified in insertion order for each arriving message.
	 */
	List<MQTTManagerListener> managerListeners = new LinkedList<MQTTManagerListener>();
	
	public MQTTManager(String name, String[] listenedTopics, String brokerIP, String brokerPort, String user, String password) {
		super();
		this.name = name;
		this.listenedTopics = listenedTopics;
		this.brokerIP = brokerIP;
		this.brokerPort = brokerPort;
		this.user = user;
		this.password = password;
		
		if (listenedTopics.length > 0) {
			connectSubscribedClient();
		}
	}
	
	public void addMQTTManagerListener(MQTTManagerListener listener) {
		managerListeners.add(listener);
	}
	public void removeMQTTManagerListener(MQTTManagerListener listener) {
		managerListeners.remove(listener);
	}
	
	public boolean connectSubscribedClient() {
		boolean result = false;
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			// Credentials are set only for a non-empty user, and the password is then used as
			// given.
			if (user != null && user.length() > 0) {
				options.setUserName(user);
				options.setPassword(password.toCharArray());
			}
			memoryPersistence = new MemoryPersistence();
			String serverURI = "tcp://" + brokerIP + ":" + brokerPort;
			// Each connection gets a fresh generated client id, so reconnects never reuse an
			// earlier id.
			clientId = MqttAsyncClient.generateClientId();
			subscribedClient = new MqttAsyncClient(serverURI, clientId, memoryPersistence);
			subscribedClient.setCallback(this);
			// This object receives both message callbacks and the connect result; subscriptions
			// are issued from onSuccess, not here.
			connectToken = subscribedClient.connect(options, null, this);
			// A failed connect ends in an MqttException or a disconnected client; either way the
			// result stays false.
			connectToken.waitForCompletion();
			if (subscribedClient.isConnected()) {
				result = true;
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isConnected() {
		return subscribedClient != null && subscribedClient.isConnected();
	}

	@Override
	public void connectionLost(Throwable cause) {
		cause.printStackTrace();
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		// once connected, subscribe to every listened topic
		if (asyncActionToken.equals(connectToken)) {
			try {
				System.out.println("Connesso con successo");
				for (String topic : listenedTopics) {
					// Null or empty topics are skipped rather than subscribed.
					if (topic != null && topic.length() > 0) {
						subscribeToken = subscribedClient.subscribe(topic, QUALITY_OF_SERVICE, null, this);
					}
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}
		} 
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		exception.printStackTrace();
	}
	
	public boolean publishTextMessage (String topic, String messageText) {
		boolean result = false;
		try {
			byte[] bytesMessage = messageText.getBytes(ENCODING);
			MqttMessage message = new MqttMessage(bytesMessage);
			
			String userContext = "ListeningMessage";
			MessageActionListener actionListener = new MessageActionListener(topic, messageText, userContext);
			// Example: with no listened topics the async client is never created, so every publish
			// takes the synchronous connect-publish-disconnect path.
			if (isConnected()) {
				subscribedClient.publish(topic, message, userContext, actionListener);
			}
			else {
				MqttConnectOptions options = new MqttConnectOptions();
				if (user != null && user.length() > 0) {
					options.setUserName(user);
					options.setPassword(password.toCharArray());
				}
				memoryPersistence = new MemoryPersistence();
				String serverURI = "tcp://" + brokerIP + ":" + brokerPort;
				clientId = MqttAsyncClient.generateClientId();
				MqttClient mqttClient = new MqttClient(serverURI, clientId, memoryPersistence);
				mqttClient.connect(options);
				mqttClient.publish(topic, message);
				mqttClient.disconnect();
				mqttClient.close();
			}
			// True means publish returned without an exception; on the async path delivery may
			// still be pending.
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String messageText = new String(message.getPayload(), ENCODING);
		System.out.println(String.format("%s received %s: %s", name, topic, messageText));
		// notify per invocation su SUB
		Iterator<MQTTManagerListener> iterator = managerListeners.iterator();
		while(iterator.hasNext()) {
			iterator.next().messageReceived(topic, messageText);
		}
		
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * Returns at once if no async client was ever created, as when there were no listened topics;
	 * the client is disconnected but not closed.
	 */
	public void disconnect() {
		if (subscribedClient == null) {
			return;
		}
		try {
			subscribedClient.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects to a local broker on two topics, waits for subscriptions, then publishes to each so
	 * the messages return through the listener.
	 */
	public static void main(String[] args) {
		MQTTManager manager = new MQTTManager("DMP", new String[] {"SU1", "SU2"}, "127.0.0.1", "1883", "", "");
		MQTTManagerListener listener = new MQTTManagerListener(){
			@Override
			public void messageReceived(String topic, String text) {
				System.out.println("Ricevuto:" + text + " su topic " + topic);
			}
		};
		manager.addMQTTManagerListener(listener);
		// Polls every second until the async connection is up and the last subscription is acknowledged.
		while(!manager.isConnected() || manager.subscribeToken == null || !manager.subscribeToken.isComplete()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		manager.publishTextMessage("SU1", "Messaggio ad SU1");
		manager.publishTextMessage("SU2", "Messaggio ad SU2");
	}
}
