package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

/**
 * Receives the events that a connector fires to Telbetix.
 */
public interface SPIIoTEventListener {
    public void handleEvent(SPIIoTEvent event);
}
