package Telbetix.smeui.iotspi.datastructure.interfaces;

/**
 * The service a connector talks to, with the settings to reach it.
 */
public interface SezInterface {
    public String getId();

    public SezConfInterface getConf();
}
