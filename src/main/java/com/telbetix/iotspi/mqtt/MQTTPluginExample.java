package com.telbetix.iotspi.mqtt;

import Telbetix.smeui.iotspi.datastructure.Conf;
import Telbetix.smeui.iotspi.datastructure.Sez;
import Telbetix.smeui.iotspi.datastructure.Sub;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;

import java.util.ArrayList;
import java.util.Map;

/**
 * Does the host's part for the connector, as Telbetix would: init with a sez and two subs, a
 * listener, one invoke, ping, a few seconds of events, unplug.
 * Arguments: brokerHost brokerPort subscribedTopic writableTopic
 */
public class MQTTPluginExample {

	public static void main(String[] args) throws InterruptedException {
		Sez sez = new Sez("BROKER", new Conf(Map.of("BrokerIP", args[0], "BrokerPort", args[1])));
		ArrayList<SubInterface> subs = new ArrayList<SubInterface>();
		subs.add(new Sub("IN", new Conf(Map.of("TOPIC", args[2], "MODE", "SUB"))));
		subs.add(new Sub("OUT", new Conf(Map.of("TOPIC", args[3]))));

		MQTTPlugin plugin = new MQTTPlugin();
		System.out.println("init: " + plugin.init(sez, new IoTConnectorConf(subs)));
		plugin.addEventListener(event -> System.out.println("event from " + event.getSourceSubId() + ": " + event.getDataTable()));

		IoTConnectorInput input = new IoTConnectorInput("OUT");
		input.setData("MESSAGE", "hello from the connector example");
		System.out.println("invoke: " + plugin.invoke(input).getData("MESSAGE"));
		System.out.println("ping: " + plugin.ping());

		Thread.sleep(10000);
		System.out.println("unplug: " + plugin.unplug());
	}
}
