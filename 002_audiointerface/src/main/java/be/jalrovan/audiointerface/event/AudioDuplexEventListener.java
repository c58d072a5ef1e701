/*
 * Adds to a listener a way to fire events back into the event manager.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.communicator.EventManagerComponent;

/**
 * Extends AudioEventListener with EventManagerComponent to fire events internally.
 */
public abstract class AudioDuplexEventListener extends AudioEventListener {

    /**
     * This field stays null until setEventManagerComponent is called, so a subclass must be given
     * a component before it uses it.
     */
    protected EventManagerComponent eventManagerComponent;

    /**
     * The event types are passed straight to AudioEventListener, which also assigns this
     * listener's index.
     */
    protected AudioDuplexEventListener(Class... type) {
        super(type);
    }

    public void setEventManagerComponent(EventManagerComponent eventManagerComponent) {
        this.eventManagerComponent = eventManagerComponent;
    }
}
