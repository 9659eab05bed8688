package Telbetix.smeui.iotspi.interaction.interfaces;

import java.util.HashMap;

@Deprecated
/*************
 * @deprecated  use instead SPIIoTEvent 
 * The event to be fired to Telbetix
 */
public interface SPIIoTEventInterface {
    public String getSourceSubId();
    
    public String setData(String key,String dataXML);
    
    public HashMap<String,String> getDataTable();
    
    /**
     * Boxed return types: implementations may return null, so unbox with care.
     */
    public Long getTimestamp();
    
    public Integer getQuality();
}
