package com.telbetix.gateway.models.registration;

import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;

/**
 * Keeps a microservice registered with the gateway until it is stopped.
 */
public interface RegistrationThread {
	public void setMicroservice(GtwMicroserviceInterface microservice);

	public void setTimeout(long newTimeout);

	public void startRegistrationThread();

	public void stopRegistrationThread();
}
