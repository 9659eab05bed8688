/*
 * Callback receiving each incoming MQTT message's topic and decoded text.
 */
package com.telbetix.iotspi.mqttmanager;

public interface MQTTManagerListener {
	public void messageReceived(String topic, String text);
}
