/*
 * Having one method, it can be given as a lambda such as () -> definition.
 */
package com.telbetix.gateway.models.microservice;

public interface GtwMicroserviceInterface {
	public GtwMicroserviceDef getMicroserviceDefinition();
}
