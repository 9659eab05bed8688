/*
 * Wraps the sub list given to a connector's init; the list is kept and returned as the same
 * object, not copied.
 */
package Telbetix.smeui.iotspi.datastructure.iotconnector;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

import java.util.ArrayList;

/**
 * The subs that a connector serves.
 */
public class IoTConnectorConf {
    private ArrayList<SubInterface> subList;

    public IoTConnectorConf(ArrayList<SubInterface> subList) {
        this.subList = subList;
    }

    public ArrayList<SubInterface> getSubList() {
        return subList;
    }
}
