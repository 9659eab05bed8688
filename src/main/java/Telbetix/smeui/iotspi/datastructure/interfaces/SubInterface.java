package Telbetix.smeui.iotspi.datastructure.interfaces;

/**
 * One data point of a sez, with its own settings.
 */
public interface SubInterface {
    public String getId();

    public SubConfInterface getConf();
}
