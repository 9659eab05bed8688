package com.telbetix.gateway.extservice.a37.queue;

import com.google.gson.Gson;
import com.telbetix.gateway.extservice.a37.http.PluginHttpDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;

import java.io.IOException;

/**
 * Sends the messages saved in the service's queue to the gateway, in order. A message leaves the
 * queue only once the gateway has taken it; until then it is tried again after a pause.
 */
public class EventQueueConsumer extends Thread {
	private static final long PAUSE = 1000L;

	private A37EventQueueService service;
	private PluginHttpDispatcher httpDispatcher;
	private Gson gson = new Gson();
	private volatile boolean alive = true;

	public void init(A37EventQueueService aService) {
		this.service = aService;
		httpDispatcher = new PluginHttpDispatcher();
		httpDispatcher.setGatewayUrl((String) service.getA37Wrapper().getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.gateway.URL"));
	}

	@Override
	public void run() {
		while (alive) {
			byte[] head = service.getQueue().peek();
			boolean sent = false;
			if (head != null) {
				try {
					sent = httpDispatcher.sendMessage(gson.fromJson(new String(head), GtwMessage.class));
				} catch (IOException e) {
					// The gateway is down: the message stays at the head.
				}
			}
			if (sent) {
				service.getQueue().dequeue();
			} else {
				try {
					Thread.sleep(PAUSE);
				} catch (InterruptedException e) {
					// stopThread wakes the pause so that the loop ends at once.
				}
			}
		}
	}

	/**
	 * Ends the loop and waits for it, so that the queue can be closed after.
	 */
	public void stopThread() {
		alive = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
