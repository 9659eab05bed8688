package Telbetix.smeui.iotspi.datastructure;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;

/**
 * A sez built from plain values, as the connector's host hands it to init.
 */
public class Sez implements SezInterface {
    private String id;
    private SezConfInterface conf;

    public Sez(String id, SezConfInterface conf) {
        this.id = id;
        this.conf = conf;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public SezConfInterface getConf() {
        return conf;
    }
}
