package com.dravetra.event;

import com.squareup.otto.Bus;

/**
 * Provides the bus object used to handle all calls
 */
public class EventBusProvider {

    /**
     * A single Bus shared by every caller, so a poster and its subscribers must both go through
     * getInstance to meet. Otto's default bus enforces the main thread.
     */
    private static final Bus BUS = new Bus();

    /**
     * Returns the instance of the event bus to be used throughout the application.
     * @return the {@link com.squareup.otto.Bus} used to trigger and receive notifications
     */
    public static Bus getInstance() {
        return BUS;
    }

    /**
     * Private constructor to prevent instantiation
     */
    private EventBusProvider() {
        // Does nothing
    }
}
