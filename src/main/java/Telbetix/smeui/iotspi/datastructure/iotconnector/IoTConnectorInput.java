package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.HashMap;
import java.util.Set;

/**
 * A request to a connector: the sub it is for and its data by key.
 */
public class IoTConnectorInput {
    private String subId;
    private HashMap<String, String> data = new HashMap<String, String>();

    public IoTConnectorInput(String subId) {
        this.subId = subId;
    }

    public String getSubId() {
        return subId;
    }

    public void setData(String key, String value) {
        data.put(key, value);
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    public String getData(String key) {
        return data.get(key);
    }
}
