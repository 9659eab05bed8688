package com.telbetix.gateway.models.microservice;

import java.util.Map;

/**
 * How a microservice is known to the gateway: its uuid and its other settings by name. It is
 * ready while the gateway has taken its registration.
 */
public class GtwMicroserviceDef {
	private String uuid;
	private Map<String, Object> otherValues;
	private volatile boolean ready;

	public GtwMicroserviceDef(String uuid, Map<String, Object> otherValues) {
		this.uuid = uuid;
		this.otherValues = otherValues;
	}

	public String getUuid() {
		return uuid;
	}

	public Map<String, Object> getOtherValues() {
		return otherValues;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
