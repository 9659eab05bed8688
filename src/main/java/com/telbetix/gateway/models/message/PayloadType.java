package com.telbetix.gateway.models.message;

/**
 * What a message's payload holds: a log line, or an event of the hosted connector.
 */
public enum PayloadType {
	LOG, EVENT
}
