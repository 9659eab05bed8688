package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import java.util.ArrayList;

/**
 * Contract between Telbetix and an IoT connector: Telbetix calls init first, sends requests through
 * invoke and calls unplug to stop it, while the connector reports back asynchronously through
 * fireEventToTelbetix.
 */
public interface SPIIoTConnectorInterface {

    // System management
    /**
     * init: The first method invoked on the connector. It allows the connector to configure and satisfy initial requirements.
     * @param sez  Interface to Telbetix, through which the connector can interact with Telbetix.
     * @param conf The access parameters to the connected service.
     * @return Boolean value that states the success or failure of an init call.
     */
    public boolean init(SezInterface sez,IoTConnectorConf conf);
    /**
     * Overload kept for the deprecated event type; new code passes an SPIIoTEvent to the overload
     * below.
     */
    @Deprecated
    public void fireEventToTelbetix(SPIIoTEventInterface event);
    /**
     * Also the way to report the outcome of long invoke operations after invoke has returned.
     */
    public void fireEventToTelbetix(SPIIoTEvent event);
    public void  addEventListener(SPIIoTEventListener sp);
    
    
    /**
     * invoke: Allows Telbetix to request a configuration/control operation from the SPIIoTConnector.
     * Long time operations can be notified back to Telbetix by using the fireEventToTelbetix method.
     * @param iotConnectorInput the requested operation
     * @return the response of the connector
     */
    public IoTConnectorResponse  invoke(IoTConnectorInput iotConnectorInput);
    
    // Connector internal management ************************
    public  ArrayList<SubInterface> getSubList();
    public  SubInterface getSub(String subID);
    /**
     * Returns the interface passed to init, through which the connector talks to Telbetix.
     */
    public  SezInterface getSez();
    
    // logger
    public void log(int level, String log);

    // destroy
    /**
     * The method invoked by Telbetix to have the connector stop.
     */
    public boolean  unplug();

    public boolean  ping();
}
