package Telbetix.smeui.iotspi.datastructure;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

/**
 * A sub built from plain values, as the connector's host hands it to init.
 */
public class Sub implements SubInterface {
    private String id;
    private SubConfInterface conf;

    public Sub(String id, SubConfInterface conf) {
        this.id = id;
        this.conf = conf;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public SubConfInterface getConf() {
        return conf;
    }
}
