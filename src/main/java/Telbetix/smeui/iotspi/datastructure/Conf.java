/*
 * Turns a name-to-value map into rows once, at construction, then serves both views from that one
 * list: getValue scans the rows for the first matching name, and getConfTable hands out the list
 * itself.
 */
package Telbetix.smeui.iotspi.datastructure;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The settings of a sez or a sub, kept as rows with the keys "Name" and "Value".
 */
public class Conf implements SezConfInterface, SubConfInterface {
    private ArrayList<Hashtable<String, String>> confTable = new ArrayList<Hashtable<String, String>>();

    /**
     * Hashtable rejects nulls, so a null name or value in the map throws NullPointerException
     * here.
     */
    public Conf(Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("Name", value.getKey());
            row.put("Value", value.getValue());
            confTable.add(row);
        }
    }

    @Override
    public String getValue(String name) {
        for (Hashtable<String, String> row : confTable) {
            if (row.get("Name").equals(name)) {
                return row.get("Value");
            }
        }
        // Also the result when the map was empty.
        return null;
    }

    @Override
    public ArrayList<Hashtable<String, String>> getConfTable() {
        return confTable;
    }
}
