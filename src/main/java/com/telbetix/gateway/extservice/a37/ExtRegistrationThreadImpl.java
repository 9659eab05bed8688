package com.telbetix.gateway.extservice.a37;

import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.models.registration.RegistrationThread;

import org.slf4j.Logger;

/**
 * Background loop that keeps registering the microservice through the dispatcher and flags its
 * definition ready or not ready after each attempt.
 */
public class ExtRegistrationThreadImpl implements RegistrationThread {

	protected DispatcherInterface outputDispatcher;
	protected Logger LOGGER;
	private GtwMicroserviceInterface microservice;
	private volatile boolean alive=true;
	private long timeout = 5000L;
	private Thread registrationThread = null;


	public ExtRegistrationThreadImpl (DispatcherInterface anOutputDispatcher, Logger alogger) {
		this.outputDispatcher = anOutputDispatcher;
		this.LOGGER = alogger;
		// The thread is only created here. startRegistrationThread starts it, and a Java Thread
		// can be started only once.
		this.setThread();

	}


	/**
	 * Thread that execute registration process. The process cycles until stopRegistrationThread is called.
	 * The timeout between two consecutive registrations is 60 seconds after a success, 5 seconds after a failure
	 */
	private void setThread(){
		Runnable run = new Runnable(){
			@Override
			public void run() {
				while (alive) {
					LOGGER.info("Send registration request");
					// setMicroservice must be called before startRegistrationThread, since both
					// dereference microservice.
					if (outputDispatcher.registerMicroservice(microservice.getMicroserviceDefinition())) {
						LOGGER.info("Registration done");
						microservice.getMicroserviceDefinition().setReady(true);
						// Each attempt overwrites timeout, so a value set by setTimeout lasts at
						// most until the next attempt.
						timeout = 60000L;
					}
					else {
						LOGGER.info("Registration failed");
						microservice.getMicroserviceDefinition().setReady(false);
						timeout = 5000L;
					}
					
					// Wait on the runnable's monitor before the next attempt
					try {
						// Nothing notifies this monitor, so the wait always runs its full timeout,
						// up to 60 s, before alive is checked again.
						synchronized (this) {
							this.wait(timeout);
						} 
					} 
					catch (InterruptedException e) {
						// An interrupt is only logged, and the loop goes on while alive is true.
						LOGGER.error("", e);
					}
				}
			}
		};
	
		registrationThread = new Thread(run);

	}


	@Override
	public void setMicroservice (GtwMicroserviceInterface microservice) {
		this.microservice = microservice;
	}
	
	
	/**
	 * @return the microservice
	 */
	public GtwMicroserviceInterface getMicroservice() {
		return microservice;
	}


	@Override
	public void setTimeout (long newTimeout) {
		this.timeout = newTimeout;
	}

	/**
	 * Set alive to false, so the thread stops after the current wait
	 */
	@Override
	public void stopRegistrationThread () {
		this.alive = false;
	}


	/**
	 * Start sending the registration messages
	 */
	@Override
	public void startRegistrationThread (){
		if (microservice.getMicroserviceDefinition() != null)
			registrationThread.start();
		else 
			LOGGER.error("Fatal error: cannot start a registration thread with null microserviceDef");
	}





}
