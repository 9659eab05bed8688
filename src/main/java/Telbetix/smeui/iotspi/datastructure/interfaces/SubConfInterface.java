package Telbetix.smeui.iotspi.datastructure.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;

public interface SubConfInterface {
    /**
     * @return one row per setting, with the keys "Name" and "Value"
     */
    public ArrayList<Hashtable<String, String>> getConfTable();
}
