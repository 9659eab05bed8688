package com.telbetix.gateway.extservice.a37.http;

import com.google.gson.Gson;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends messages and registrations to the gateway as JSON over HTTP POST, to the paths /message
 * and /register under the gateway URL. It logs nothing: ExtGatewayAppender sends the logs through
 * it, so a log here would come back to it.
 */
public class PluginHttpDispatcher implements DispatcherInterface {
	private String gatewayUrl;
	private Gson gson = new Gson();

	public void setGatewayUrl(String gatewayUrl) {
		this.gatewayUrl = gatewayUrl;
	}

	/**
	 * @return true when the gateway took the message, false when it answered otherwise
	 * @throws IOException when the gateway can't be reached
	 */
	public boolean sendMessage(GtwMessage message) throws IOException {
		return post("/message", gson.toJson(message));
	}

	@Override
	public boolean registerMicroservice(GtwMicroserviceDef microserviceDef) {
		try {
			return post("/register", gson.toJson(microserviceDef));
		} catch (IOException e) {
			return false;
		}
	}

	private boolean post(String path, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(gatewayUrl + path).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			return status >= 200 && status < 300;
		} finally {
			connection.disconnect();
		}
	}
}
