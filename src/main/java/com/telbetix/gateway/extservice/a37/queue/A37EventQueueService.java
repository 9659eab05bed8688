/*
 * Serializes gateway messages to JSON bytes and appends them to a disk-backed BigQueue, then hands
 * itself to an EventQueueConsumer started during init. init must run before saveMessage, getQueue
 * or stopService.
 */
package com.telbetix.gateway.extservice.a37.queue;

import com.bluejeans.bigqueue.BigArray;
import com.bluejeans.bigqueue.BigQueue;
import com.google.gson.Gson;
import com.telbetix.gateway.extservice.a37.ExtA37PluginWrapper;
import com.telbetix.gateway.models.message.GtwMessage;

import java.io.IOException;

public class A37EventQueueService {
	private ExtA37PluginWrapper a37Wrapper;
	private BigQueue queue;
	private Gson gson;
	EventQueueConsumer consumer;

	public ExtA37PluginWrapper getA37Wrapper() {
		return a37Wrapper;
	}

	public void init(ExtA37PluginWrapper a37Wrapper) {
		this.a37Wrapper = a37Wrapper;
		this.consumer = new EventQueueConsumer();
		String cache_dir = System.getProperty("user.home") + "/etc/gtw-workingdir/plugins-cache/A37/";
		// The queue is named by the microservice definition's UUID under the user's home cache
		// directory, so each definition gets separate queue files.
		this.queue = new BigQueue(cache_dir, a37Wrapper.getMicroserviceDefinition().getUuid(), BigArray.MINIMUM_DATA_PAGE_SIZE);
		this.gson = new Gson();
		// The consumer gets this service only after the queue and Gson exist, so it never sees
		// them unset.
		consumer.init(this);
		consumer.start();
	}

	public void saveMessage(GtwMessage message) {
		queue.enqueue(gson.toJson(message).getBytes());
	}

	public void stopService() {
		// The consumer is stopped before the queue closes; a close failure is logged through the
		// wrapper, not thrown.
		consumer.stopThread();
		try {
			queue.close();
		} catch (IOException e) {
			a37Wrapper.logError(e);
		}

	}

	public BigQueue getQueue() {
		return queue;
	}

}
