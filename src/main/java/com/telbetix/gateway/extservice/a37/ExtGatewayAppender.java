/*
 * Logback appender that turns DEBUG, INFO, WARN and ERROR events into LOG-type gateway messages on
 * routing key LOGGER.in and posts them over HTTP. On the first event it loads the microservice
 * definition and builds the sender id from it. The dispatcher is created on first send from that
 * same definition, so the definition must be loaded before any message goes out. Each payload
 * starts with a three-letter level tag. A failed send prints the message to stdout instead. Events
 * at any other level are dropped.
 */
package com.telbetix.gateway.extservice.a37;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.telbetix.gateway.extservice.a37.http.PluginHttpDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;

/*
 * This class sends log messages to the Gtw Logger (routing key LOGGER.in).
 */
@ApplicationScoped
public class ExtGatewayAppender extends AppenderBase<ILoggingEvent> {

	/**
	 * Stays null until getDispatcher first runs, then is reused for every later send.
	 */
	protected PluginHttpDispatcher httpDispatcher;
	
	/**
	 * Empty means the definition has not been loaded yet; append then fills it once, e.g. a
	 * definition uuid "x1" gives "A37-x1".
	 */
	private String uuid="";
	
	/**
	 * Loaded together with uuid; getDispatcher reads the gateway URL from it.
	 */
	private GtwMicroserviceDef gtwMicroserviceDef;

	@Override
	protected void append(ILoggingEvent event) {
		if (uuid.isEmpty()) {
			ExtA37PluginWrapper pluginWrapper = new ExtA37PluginWrapper();
			gtwMicroserviceDef = pluginWrapper.loadMicroserviceDefinition();
			uuid = "A37-" + gtwMicroserviceDef.getUuid();
		}

		// TRACE and any other level reach the default case and are ignored.
		switch (event.getLevel().toInt()) {
			case Level.DEBUG_INT:
				// A marker's trimmed name is appended to the sender id, so a marked event is sent
				// twice, once plain and once under the suffixed id.
				if (event.getMarker() == null) {
					this.logDebug(event.getFormattedMessage(), "");
				} else {
					this.logDebug(event.getFormattedMessage(), event.getMarker().getName().trim());
				}
				break;

			case Level.INFO_INT:
				if (event.getMarker() == null) {
					this.logInfo(event.getFormattedMessage(), "");
				} else {
					this.logInfo(event.getFormattedMessage(), event.getMarker().getName().trim());
				}
				break;
			
			case Level.WARN_INT:
				if (event.getMarker() == null) {
					this.logWarn(event.getFormattedMessage(), "");
				} else {
					this.logWarn(event.getFormattedMessage(), event.getMarker().getName().trim());
				}
				break;

			case Level.ERROR_INT:
				// An empty formatted message is skipped, but an attached throwable is still sent.
				if (!event.getFormattedMessage().isEmpty()) {
					this.logError(event.getFormattedMessage());
				}
				if (event.getThrowableProxy() != null) {
					// The proxy is cast to reach the original Throwable, whose details
					// logError(Throwable) sends one line at a time.
					ThrowableProxy throwable = (ThrowableProxy) event.getThrowableProxy();
					this.logError(throwable.getThrowable());
				}
				break;

			default:
				break;
		}
	}

	private void logInfo(String message, String marker) {
		boolean ok = true;

		// Log sent from the microservice uuid
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		// The tag is exactly three characters; manageUndeliveredMessage strips three characters
		// before printing.
		payloadObj.setValue("INF" + message);
		logMessage.setPayload(payloadObj);
		// False comes either from the dispatcher's own result or from an IOException that was
		// already passed to manageUndeliveredMessage.
		ok = sendMessage(logMessage, uuid);

		if (!ok) 
			System.out.println("[" + uuid + "] : " + logMessage);

		// Log sent again from the uuid followed by the marker
		if (!marker.isEmpty()) {
			logMessage = new GtwMessage();
			// The second copy differs only in sender, e.g. uuid "A37-x1" and marker "m" give
			// "A37-x1m".
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("INF" + message);
			logMessage.setPayload(payloadObj);
			ok = sendMessage(logMessage, uuid + marker);
			if (!ok) 
				System.out.println("[" + uuid + marker + "] : " + logMessage);
		}
	}

	private void logDebug(String message, String marker) {
		boolean ok = true;

		// Log sent from the microservice uuid
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("DBG" + message);
		logMessage.setPayload(payloadObj);

		ok = sendMessage(logMessage, uuid);
		if (!ok)
			System.out.println("[" + uuid + "] : " + logMessage);

		// Log sent again from the uuid followed by the marker
		if (!marker.isEmpty()) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("DBG" + message);
			logMessage.setPayload(payloadObj);
			ok = sendMessage(logMessage, uuid + marker);
			if (!ok) 
				System.out.println("[" + uuid + marker + "] : " + logMessage);

		}
	}
	
	private void logWarn(String message, String marker) {
		boolean ok = true;

		// Log sent from the microservice uuid
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("WAR" + message);
		logMessage.setPayload(payloadObj);

		ok = sendMessage(logMessage, uuid);
		if (!ok) 
			System.out.println("[" + uuid + "] : " + logMessage);

		// Log sent again from the uuid followed by the marker
		if (!marker.isEmpty()) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey("LOGGER.in");
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("WAR" + message);
			logMessage.setPayload(payloadObj);
			ok = sendMessage(logMessage, uuid + marker);
			if (!ok) 
				System.out.println("[" + uuid + marker + "] : " + logMessage);

		}
	}

	/**
	 * Errors ignore markers and are sent once, under the plain uuid.
	 */
	private void logError(String message) {
		boolean ok = true;
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey("LOGGER.in");
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("ERR" + message);
		logMessage.setPayload(payloadObj);

		ok = sendMessage(logMessage, uuid);
		if (!ok) 
			System.out.println("[" + uuid + "] : " + logMessage);

	}

	private void logError(Throwable exception) {
		// The lines for one throwable are sent while holding the appender's monitor: its summary,
		// its cause, its message, then one line per stack frame.
		synchronized (this) {
			logError(exception.toString());
			logError("Cause: " + exception.getCause());
			logError("Message: " + exception.getMessage());
			StackTraceElement[] stack = exception.getStackTrace();

			for (int i = 0; i < stack.length; i++) {
				// Each frame becomes e.g. "a.B (run: 42)".
				logError(stack[i].getClassName() + " (" + stack[i].getMethodName() + ": " + stack[i].getLineNumber() + ")");
			}

		}
	}

	private boolean sendMessage(GtwMessage logMessage, String microserviceUUID) {
		// Timestamp and TTL are filled only when absent, so values already set on the message are
		// kept.
		if (logMessage.getTimestamp() == null)
			logMessage.setTimestamp(System.currentTimeMillis());
		if (logMessage.getTTL() == null)
			logMessage.setTTL(1000L);
		
		try {
			// The first send creates the dispatcher, which needs gtwMicroserviceDef loaded by
			// append.
			return getDispatcher().sendMessage(logMessage);
		} 
			catch (IOException e) {
				// The send failed --> the message is handled as undelivered
				manageUndeliveredMessage(logMessage, microserviceUUID);
				return false;
			}
		}

	 
	/**
	 * Write the log on the console stdout
	 * @param message log
	 */
	private void sysOut(String message) {
		System.out.println(uuid + " " + message);
	}
	
	/**
	 * Predispone in stdout il messaggio non recapitato
	 * 
	 * @param undeliveredMessage the message that could not be sent
	 */
	private void manageUndeliveredMessage(GtwMessage undeliveredMessage, String microserviceUUID) {
		// LOG payloads are printed with their tag removed, e.g. "INFhello" prints "hello"; any
		// other type is re-sent as an info log through the same dispatcher.
		if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG)) {
			sysOut("Undelivered message from " + undeliveredMessage.getFrom() +  " with routingKey " +
				undeliveredMessage.getRoutingKey() + " *** Original message: " +
				undeliveredMessage.getPayload().getValue().substring(3));
		}
		else 
			logInfo("Undelivered message from " + undeliveredMessage.getFrom() +  " with routingKey " + undeliveredMessage.getRoutingKey(), "");
	}
	
	 /**
	  * Dispatcher that executes http call, created on first use.
	  * The gateway url is read from the microservice definition.
	  * @return the dispatcher
	  */
	 private PluginHttpDispatcher getDispatcher() {
		 // The gateway URL is read only once, when the dispatcher is built.
		 if (httpDispatcher == null) {
			 httpDispatcher = new PluginHttpDispatcher();
			 httpDispatcher.setGatewayUrl((String)gtwMicroserviceDef.getOtherValues().get("gtwMicroservice.gateway.URL"));
		 }
		return httpDispatcher;
	}

}
