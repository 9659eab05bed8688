/*
 * Pairs a payload kind with its text, such as a log line or an event as JSON.
 */
package com.telbetix.gateway.models.message;

public class PayloadObject {
	private PayloadType type;
	private String value;

	public PayloadType getType() {
		return type;
	}

	public void setType(PayloadType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
