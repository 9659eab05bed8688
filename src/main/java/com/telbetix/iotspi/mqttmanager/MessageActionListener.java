/*
 * Carries a publish's topic, text and caller label so the async client's callback can report it: a
 * line on standard output on success, the exception's stack trace on standard error on failure.
 */
package com.telbetix.iotspi.mqttmanager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Reports the outcome of one publish made on the async client.
 */
public class MessageActionListener implements IMqttActionListener {
	protected String topic;
	protected String messageText;
	protected String userContext;

	public MessageActionListener(String topic, String messageText, String userContext) {
		this.topic = topic;
		this.messageText = messageText;
		this.userContext = userContext;
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		System.out.println(String.format("%s published on %s: %s", userContext, topic, messageText));
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		exception.printStackTrace();
	}
}
