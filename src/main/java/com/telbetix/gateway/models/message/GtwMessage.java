/*
 * Plain bean that Gson turns into the JSON body sent to the gateway; each field name, TTL
 * included, becomes a JSON key exactly as written.
 */
package com.telbetix.gateway.models.message;

/**
 * A message to the gateway, which routes it by its routing key.
 */
public class GtwMessage {
	private String from;
	private String routingKey;
	private PayloadObject payload;
	private Long timestamp;
	private Long TTL;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public PayloadObject getPayload() {
		return payload;
	}

	public void setPayload(PayloadObject payload) {
		this.payload = payload;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getTTL() {
		return TTL;
	}

	public void setTTL(Long TTL) {
		this.TTL = TTL;
	}

	@Override
	public String toString() {
		// Shows only the payload's value, not its type, and leaves out timestamp and TTL; a
		// missing payload prints as null.
		return "GtwMessage [from=" + from + ", routingKey=" + routingKey + ", payload=" + (payload == null ? null : payload.getValue()) + "]";
	}
}
