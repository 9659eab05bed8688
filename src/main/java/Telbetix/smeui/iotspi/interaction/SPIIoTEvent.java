package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import java.util.HashMap;

/**
 * The event that a connector fires to Telbetix: data by key from one sub, stamped when it is made.
 */
@SuppressWarnings("deprecation")
public class SPIIoTEvent implements SPIIoTEventInterface {
    private String sourceSubId;
    private HashMap<String, String> dataTable = new HashMap<String, String>();
    private Long timestamp = System.currentTimeMillis();
    private Integer quality;

    public SPIIoTEvent(String sourceSubId) {
        this.sourceSubId = sourceSubId;
    }

    @Override
    public String getSourceSubId() {
        return sourceSubId;
    }

    /**
     * @return the value that the key held before, or null
     */
    @Override
    public String setData(String key, String dataXML) {
        return dataTable.put(key, dataXML);
    }

    @Override
    public HashMap<String, String> getDataTable() {
        return dataTable;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * @return null: no connector reports a quality yet
     */
    @Override
    public Integer getQuality() {
        return quality;
    }
}
