package com.telbetix.gateway.models.dispatcher;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

public interface DispatcherInterface {
	/**
	 * @return true when the gateway took the registration
	 */
	public boolean registerMicroservice(GtwMicroserviceDef microserviceDef);
}
