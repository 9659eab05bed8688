/*
 * Stores what init receives so subclasses can read it back, and sends each fired event to every
 * registered listener in the order they were added. init stores the sez and subs before calling
 * postInit, so postInit can already use getSez, getSub and getSubList.
 */
package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a connector: keeps the sez and the subs that init gets and hands fired events to the
 * listeners. A connector writes postInit, invoke, unplug and ping.
 */
public abstract class SPIIoTConnectorAdapter implements SPIIoTConnectorInterface {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Copy-on-write, so a listener added while an event is being fired neither disturbs the loop
     * nor gets that event.
     */
    private final List<SPIIoTEventListener> listeners = new CopyOnWriteArrayList<SPIIoTEventListener>();
    private SezInterface sez;
    /**
     * Empty until init, so getSub returns null rather than failing when called early.
     */
    private ArrayList<SubInterface> subList = new ArrayList<SubInterface>();

    @Override
    public boolean init(SezInterface sez, IoTConnectorConf conf) {
        this.sez = sez;
        this.subList = conf.getSubList();
        return postInit(sez, conf);
    }

    /**
     * The connector's own start, called by init once the sez and the subs are kept.
     */
    public abstract boolean postInit(SezInterface sez, IoTConnectorConf conf);

    /**
     * The copy gets its own timestamp, taken at conversion, and no quality; only the sub id and
     * the data entries carry over.
     */
    @Deprecated
    @Override
    public void fireEventToTelbetix(SPIIoTEventInterface event) {
        if (event instanceof SPIIoTEvent) {
            // The cast picks the SPIIoTEvent overload; without it this call would resolve to this
            // same method and recurse.
            fireEventToTelbetix((SPIIoTEvent) event);
            return;
        }
        SPIIoTEvent copy = new SPIIoTEvent(event.getSourceSubId());
        copy.getDataTable().putAll(event.getDataTable());
        fireEventToTelbetix(copy);
    }

    @Override
    public void fireEventToTelbetix(SPIIoTEvent event) {
        for (SPIIoTEventListener listener : listeners) {
            listener.handleEvent(event);
        }
    }

    @Override
    public void addEventListener(SPIIoTEventListener sp) {
        listeners.add(sp);
    }

    @Override
    public ArrayList<SubInterface> getSubList() {
        return subList;
    }

    @Override
    public SubInterface getSub(String subID) {
        for (SubInterface sub : subList) {
            if (sub.getId().equals(subID)) {
                return sub;
            }
        }
        return null;
    }

    @Override
    public SezInterface getSez() {
        return sez;
    }

    /**
     * @param level one of the LocationAwareLogger levels, TRACE_INT to ERROR_INT
     */
    @Override
    public void log(int level, String log) {
        // Checks from the highest level down, so every int falls into a band: with TRACE_INT 0 up
        // to ERROR_INT 40 in steps of ten, 25 logs at info, 45 at error and -1 at trace.
        if (level >= LocationAwareLogger.ERROR_INT) {
            logger.error(log);
        } else if (level >= LocationAwareLogger.WARN_INT) {
            logger.warn(log);
        } else if (level >= LocationAwareLogger.INFO_INT) {
            logger.info(log);
        } else if (level >= LocationAwareLogger.DEBUG_INT) {
            logger.debug(log);
        } else {
            logger.trace(log);
        }
    }
}
