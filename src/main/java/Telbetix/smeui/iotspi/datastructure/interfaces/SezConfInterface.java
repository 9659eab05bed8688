package Telbetix.smeui.iotspi.datastructure.interfaces;

public interface SezConfInterface {
    /**
     * @return the setting's value, or null when the sez has no such setting
     */
    public String getValue(String name);
}
