package com.dravetra.event;

/**
 * A manifestation of network availability.
 * The otto event bus can be used to access the network state.
 */
public class NetworkStatusEvent {

    /**
     * Fixed at construction; nothing in this class changes it afterwards.
     */
    boolean connected;

    public NetworkStatusEvent(boolean connected){
        this.connected = connected;

    }
    /**
     * Is the network connected?
     * @return true if the network is connected
     */
    public boolean isConnected() {
        return connected;
    }
}
