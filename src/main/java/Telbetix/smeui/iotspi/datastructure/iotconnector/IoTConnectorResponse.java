package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.HashMap;

/**
 * A connector's answer to invoke, as data by key.
 */
public class IoTConnectorResponse {
    private HashMap<String, String> data = new HashMap<String, String>();

    public void addData(String key, String value) {
        data.put(key, value);
    }

    public String getData(String key) {
        return data.get(key);
    }
}
